/*
 * Carries four parallel string arrays between Android components as a Parcelable: writeToParcel
 * writes them in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.tellenia.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class MyParcelable implements Parcelable{

	private String[] _bbs_type;
	private String[] _bbs_type_name;
	private String[] _tab_type;
	private String[] _web_url;
	private static final String TAG = "MyParcelable";
	public MyParcelable(String[] _bbs_type, String[] _bbs_type_name,
			String[] _tab_type, String[] _web_url) {
		this._bbs_type = _bbs_type;
		this._bbs_type_name = _bbs_type_name;
		this._tab_type = _tab_type;
		this._web_url = _web_url;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show up here.
	 */
	public String[] getBBS_type(){
		return _bbs_type;
	}
	public String[] getBBS_type_name(){
		return _bbs_type_name;
	}
	public String[] getTab_type(){
		return _tab_type;
	}
	public String[] getWeb_url(){
		return _web_url;
	}
	
	/**
	 * Reads must match the write order; any exception is logged, and fields not yet read stay
	 * null.
	 */
	public MyParcelable(Parcel source) {  
		 
       try{
 
			_bbs_type = source.createStringArray();
			_bbs_type_name = source.createStringArray();
			_tab_type = source.createStringArray();
			_web_url = source.createStringArray();  

       }catch(Exception e){

    	   Log.e(TAG, e.toString());

       }  

   }
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(_bbs_type);
		dest.writeStringArray(_bbs_type_name);
		dest.writeStringArray(_tab_type);
		dest.writeStringArray(_web_url);
		
	}
	/**
	 * Used by the framework when unparceling to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<MyParcelable> CREATOR = new Parcelable.Creator<MyParcelable>() {
       public MyParcelable createFromParcel(Parcel source) {
              return new MyParcelable(source);
       }
 
       public MyParcelable[] newArray(int size) {
              return new MyParcelable[size];
       }
	};
}

/*
 * Maps a two-digit weather code string to a small icon drawable id, with several codes sharing one
 * icon.
 */
package com.veltetro.istar.config2;

import com.veltetro.zaerrstrear.R;

public class WeatherIconMapper {

	public static int getIconRes(String code){
		
		int resId=0;
		// A switch on a null String throws NullPointerException, and a code not listed here, such
		// as "32", leaves resId at 0.
		switch (code) {
		case "00": resId = R.drawable.ic_small_w00; break;
		case "01": resId = R.drawable.ic_small_w01; break;
		case "02": resId = R.drawable.ic_small_w02; break;
		case "03": resId = R.drawable.ic_small_w03; break;
		// These are fall-through groups: "04" and "05" both give ic_small_w04, and "24" and "25"
		// below share ic_small_w09 with "09" to "12" and "23".
		case "04": 
		case "05": resId = R.drawable.ic_small_w04; break;
		case "06": 
		case "19": resId = R.drawable.ic_small_w06; break;
		case "07": 
		case "21": resId = R.drawable.ic_small_w07; break;
		case "08":
		case "22": resId = R.drawable.ic_small_w08; break;
		case "09": 
		case "10": 
		case "11": 
		case "12":
		case "23": resId = R.drawable.ic_small_w09; break;
		case "13":
		case "14":
		case "26":resId = R.drawable.ic_small_w13; break;
		case "15": 
		case "27": resId = R.drawable.ic_small_w15; break;
		case "16": 
		case "17": 
		case "28": resId = R.drawable.ic_small_w16; break;
		case "18": 
		case "20": 
		case "29": 
		case "30": 
		case "31": resId = R.drawable.ic_small_w20; break;
		case "24":
		case "25":resId = R.drawable.ic_small_w09; break;
		case "53": resId = R.drawable.ic_small_w53; break;
		default:break;
		}
	
		
		return resId;
	}

}

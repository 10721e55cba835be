/*
 * Formats a count of seconds as hh:mm:ss, padding each part to at least two digits; hours have no
 * cap, so 360000 gives 100:00:00.
 */
package com.ralretia.gd145.utils;

/**
 * format time
 */
public class TimeUtil {
	/**
	 * format time as hh:mm:ss
	 */
    public static String getTimeStrFromSeconds(int time) {
    	String sformat="00";
    	String mformat="00";
    	String hformat="00";
        if (time < 60) {
        	if(time>=10){
        		sformat=time+"";
        	}else {
        		sformat="0"+time+"";
			}
        } else if (time >= 60 && time < 3600) {
               int ss = time % 60;
               sformat=twoDigits(ss);
               int mm = (time - ss) / 60;
               mformat=twoDigits(mm);
        } else if (time >= 3600) {
        	  int ss = time % 60;
        	  sformat=twoDigits(ss);
              int mm = (time % 3600 - ss) / 60;
              mformat=twoDigits(mm);
              // Example: 3725 gives ss 5, mm (125 - 5) / 60 = 2 and hh (3725 - 5 - 120) / 3600 =
              // 1, so the result is "01:02:05".
              int hh = (time - ss - mm * 60) / 3600;
              hformat=twoDigits(hh);
        }
        return hformat+":"+mformat+":"+sformat;
    }
    private static String twoDigits(int num){
    	if(num>=10){
    		return num+"";
    	}else {
    		return "0"+num;
		}
    }
}

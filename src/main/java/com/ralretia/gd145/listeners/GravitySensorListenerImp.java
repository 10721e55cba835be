/*
 * Turns device tilt into roll and pitch control values and moves the on-screen right rocker to
 * match. Each sensor event, unless MainActivity.isLockControl is set, scales both angles, writes
 * them into FlyData.rudderData slots 1 and 2, and updates Rudder's static rocker position, which
 * is kept inside a circle around its center.
 */
package com.ralretia.gd145.listeners;

import com.ralretia.gd145.MainActivity;
import com.ralretia.gd145.common.GravitySensor;
import com.ralretia.gd145.model.FlyData;
import com.ralretia.gd145.utils.MathUtils;
import com.ralretia.gd145.views.Rudder;

public class GravitySensorListenerImp implements GravitySensor.GravitySensorListener{

	private static final String TAG = GravitySensorListenerImp.class.getSimpleName();
	
	int screenWidth;
	int screenHeight;
	
	public GravitySensorListenerImp(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}
	
	@Override
	public void onSensorEvent(int roll, int pitch) {
		if(!MainActivity.isLockControl) {
			// An angle of 60 maps to an offset of 128. For example, roll 30 gives 128 + 64 = 192
			// and pitch 30 gives 128 - 64 = 64, and results outside 0..255 are clamped.
			int rollValue = roll * 128 /60;
			int pitchValue = pitch * 128 /60;
			rollValue += FlyData.MIDDLE;
			pitchValue = FlyData.MIDDLE - pitchValue;
			
			if(rollValue < 0){
				rollValue = 0;
			}
			if(rollValue > 255){
				rollValue = 255;
			}
			if(pitchValue < 0){
				pitchValue = 0;
			}
			if(pitchValue > 255){
				pitchValue = 255;
			}
			
			FlyData.rudderData[1] = rollValue;
			FlyData.rudderData[2] = pitchValue;
			
			// move the right rocker to follow the tilt, kept inside the rocker border
			int x = Rudder.sRightCenterPosition.x + roll * 125 * screenWidth / 960 /60;
			int y = Rudder.sRightCenterPosition.y + pitch * 125 * screenWidth / 960  / 60;
			// With a width of 960 the radius is 115 pixels and a tilt of 30 moves the rocker 62
			// pixels. A point beyond the radius is pulled onto the border.
			if(MathUtils.getLength(Rudder.sRightCenterPosition.x, Rudder.sRightCenterPosition.y, x, y) > screenWidth * 115 / 960) {
				Rudder.sRightRockerPosition = MathUtils.getBorderPoint(x, y, Rudder.sRightCenterPosition.x, Rudder.sRightCenterPosition.y, screenWidth * 115 / 960);
			} else {
				Rudder.sRightRockerPosition.x = x;
				Rudder.sRightRockerPosition.y = y;
			}
		}
	}

}

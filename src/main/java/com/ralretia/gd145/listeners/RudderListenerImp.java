/*
 * Converts rocker displacements from the Rudder view into stick values in FlyData.rudderData. The
 * right rocker sets roll and pitch, and the left rocker sets yaw and throttle, each centered at
 * 128 and clamped to 0..255.
 */
package com.ralretia.gd145.listeners;

import com.ralretia.gd145.model.FlyData;
import com.ralretia.gd145.views.Rudder;

public class RudderListenerImp implements Rudder.RudderListener{
	private static final String TAG = RudderListenerImp.class.getSimpleName();
	
	private int margin = 28;
	/**
	 * This is the yaw span left outside the dead zone, 100. It is a float so the rescaling below
	 * divides in floating point.
	 */
	private float validRange = 128 - margin;
	@Override
	public void onRightRocker(int x, int y, int length) {
		// When x equals length the value is 128 + 128 = 256, which is clamped to 255. Pitch is
		// inverted, so upward movement (negative y) raises it.
		int rollValue = FlyData.MIDDLE +  getMaxSpeed() * x / length;
		int pitchValue = FlyData.MIDDLE -  getMaxSpeed() * y / length;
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
	}
	
	@Override
	public void onLeftRocker(int x, int y, int length) {
        // dead zone of +-margin around the center, the rest is scaled to the full range
        int yawOffset=getMaxSpeed()*x/length;
        if (yawOffset <= margin && yawOffset >= -margin) {
            yawOffset = 0;
        } else {
            if (yawOffset > margin) {
                // For example, an offset of 78 becomes (78 - 28) * 128 / 100 = 64, and the full
                // 128 stays 128, so yaw still reaches both ends.
                yawOffset = (int) ((yawOffset - margin) * 128 / validRange);
            } else {
                yawOffset = (int) ((margin + yawOffset) * 128 / validRange);
            }
        }

        int yawValue = FlyData.MIDDLE + yawOffset;
		// A full upward push gives 256, which is clamped to 255, and a full downward push gives 0.
		int throttle = FlyData.MIDDLE + FlyData.MIDDLE * (-y) / length;

		if(yawValue < 0){
			yawValue = 0;
		}
		if(yawValue > 255){
			yawValue = 255;
		}
		if(throttle < 0){
			throttle = 0;
		}
		if(throttle > 255){
			throttle = 255;
		}
		FlyData.rudderData[3] = (throttle >= 0xff ? 0xff : throttle);
		FlyData.rudderData[4] = yawValue;
	}
	
	private int getMaxSpeed(){
		return 128;
	}

}

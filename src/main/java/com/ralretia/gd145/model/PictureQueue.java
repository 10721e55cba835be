/*
 * Keeps the five most recent picture paths and drops the oldest on overflow. takeFromPicQueue
 * returns the live list itself rather than removing anything.
 */
package com.ralretia.gd145.model;

import java.util.ArrayList;
import java.util.List;

public class PictureQueue {
	private static final int MAX = 5;// 队列最多容纳元素个数
	public static List<String> picQueue = new ArrayList<String>();

	public static void putToPicQueue(String path){
		if(picQueue.size() == MAX) {
			picQueue.remove(0);
		}
		picQueue.add(path);
	}
	
	public static List<String> takeFromPicQueue() {
		return picQueue;
	}
	
	public static void clear() {
		picQueue.clear();
	}
	
	public static int size(){
		return picQueue.size();
	}
}

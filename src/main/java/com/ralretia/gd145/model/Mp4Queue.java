/*
 * Keeps at most one video path. Adding a path drops the previous one and null paths are ignored,
 * while taking returns the path without removing it, or null when the queue is empty.
 */
package com.ralretia.gd145.model;

import java.util.ArrayList;
import java.util.List;

public class Mp4Queue {
	private static final int MAX = 1;// 队列最多容纳元素个数
	public static List<String> mp4Queue = new ArrayList<String>();

	public static void putToMp4Queue(String path){
		if( path == null) 
			return;
		if(mp4Queue.size() == MAX) {
			mp4Queue.remove(0);
		}
		mp4Queue.add(path);
	}
	
	public static String takeFromMp4Queue() {
		if( mp4Queue.size() == 0) {
			return null;
		}else {
			return mp4Queue.get(0);
		}
	}
	
	public static int size() {
		return mp4Queue.size();
	}
	
	public static void clear() {
		mp4Queue.clear();
	}

}

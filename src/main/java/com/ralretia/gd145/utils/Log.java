package com.ralretia.gd145.utils;

/**
 * The app's name for the library's Log.
 */
public class Log extends com.tortador.common.utils.Log {}

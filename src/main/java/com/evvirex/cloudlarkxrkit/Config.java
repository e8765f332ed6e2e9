/*
 * Plain holder for the server address that the loader and tests read through XrSystem.
 */
package com.evvirex.cloudlarkxrkit;

/**
 * The kit's settings: where the streaming server is.
 */
public class Config {
    public String serverIp = "";
    public int serverPort = 0;
}

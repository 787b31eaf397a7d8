package cn.com.ralvivan.sdkdefault.core.transport;

public enum ConnectionState { OPEN, CLOSE }

package com.zaltevel.platform.model;

public class HTPHttpEntity {
    /**
     * true when the server answered code 0; otherwise message holds its reason
     */
    public boolean isCompleted;
    public String message;
    public Object object;
}

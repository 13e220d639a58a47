/*
 * Holds one saved login as plain fields; DatabaseManager.insertLoginHistory writes them to
 * login_history, with time going to login_time.
 */
package com.jaltato.zuanbaocar.bean;

/**
 * One saved login.
 */
public class LoginHistory {
    public String userName;
    public String password;
    public String note;
    public long time;

    public LoginHistory(String userName, String password, String note, long time) {
        this.userName = userName;
        this.password = password;
        this.note = note;
        this.time = time;
    }
}

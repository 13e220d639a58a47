package com.jaltato.zuanbaocar.interfaces;

/**
 * What a login page hears of a password login.
 */
public interface ILoginPagerCallback {
    void passwordLoginSuccess();

    void passwordLoginFail(String message);
}

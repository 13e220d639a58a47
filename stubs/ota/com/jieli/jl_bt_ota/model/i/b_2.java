package com.jieli.jl_bt_ota.model.i;

/** SKELETON */
public class b_2 {
    public int a() { return 0; }

    public String b() { return ""; }
}

/*
 * Lists two work modes, MODE_ONLINE and MODE_TEST, as enum constants.
 */
package com.transsion.api.tcm.config;

public enum WorkMode {
    MODE_ONLINE,
    MODE_TEST
}

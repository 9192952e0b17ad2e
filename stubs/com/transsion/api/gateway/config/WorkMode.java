// Stand-in for the gateway SDK's work mode, which no registry serves.
package com.transsion.api.gateway.config;

public enum WorkMode {
    MODE_ONLINE,
    MODE_TEST
}

package com.valneria.rjsniffer.rjsniffer;

interface IIsolatedService {
    boolean isRooted();
}

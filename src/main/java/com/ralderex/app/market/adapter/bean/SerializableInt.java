/*
 * Wraps one int so it can go wherever a Serializable is required.
 */
package com.ralderex.app.market.adapter.bean;

import java.io.Serializable;

public class SerializableInt implements Serializable {
    public int value = 2;

    public SerializableInt(int value) {
        this.value = value;
    }
}

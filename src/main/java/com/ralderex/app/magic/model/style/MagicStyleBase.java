/*
 * Base style list entry whose constructor gives it the value 0.
 */
package com.ralderex.app.magic.model.style;

import com.ralderex.app.market.adapter.bean.SerializableInt;

public class MagicStyleBase extends SerializableInt {

    protected MagicStyleBase() {
        super(0);
    }
}

package com.ralderex.app.market.activity;

/**
 * Another name of MarketBaseActivity, under which the PIP detail screen extends it.
 */
public class BaseMarketActivity extends MarketBaseActivity {
}

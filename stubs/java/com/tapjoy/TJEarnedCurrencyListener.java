/*
 * Stand-in for Tapjoy's TJEarnedCurrencyListener (see Tapjoy).
 */
package com.tapjoy;

public interface TJEarnedCurrencyListener
{
	void onEarnedCurrency(String currencyName, int amount);
}

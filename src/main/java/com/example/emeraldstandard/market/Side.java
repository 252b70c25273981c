/*
 * Enumerates the two sides of a market order: buying and selling.
 */
package com.example.emeraldstandard.market;

public enum Side { BUY, SELL }

package com.example.emeraldstandard.economy;

/** Savings interest; a negative maxBalanceCents means no cap. */
public record InterestSettings(boolean enabled, double apyPercent, long compoundPeriodSeconds, long minBalanceCents, long maxBalanceCents) {}

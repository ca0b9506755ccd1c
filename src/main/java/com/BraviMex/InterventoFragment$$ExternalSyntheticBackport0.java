package com.BraviMex;

/**
 * Final class with no members, holding no state or behaviour.
 */
public final class InterventoFragment$$ExternalSyntheticBackport0
{
}

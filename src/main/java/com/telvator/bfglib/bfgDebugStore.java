package com.telvator.bfglib;

/**
 * Names the debug store step of the SDK's initialization, which has no work of its own.
 */
public class bfgDebugStore
{
}

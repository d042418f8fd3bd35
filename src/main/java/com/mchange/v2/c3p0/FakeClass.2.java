package com.mchange.v2.c3p0;

/**
 * Declares no members; only the type name exists here.
 */
public class FakeClass
{

}

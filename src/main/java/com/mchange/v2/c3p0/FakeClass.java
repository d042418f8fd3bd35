/*
 * Declares one empty public class that has no fields, constructors or methods of its own.
 */
package com.mchange.v2.c3p0;

public class FakeClass {}

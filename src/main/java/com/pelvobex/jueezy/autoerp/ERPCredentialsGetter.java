/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvobex.jueezy.autoerp;

public class ERPCredentialsGetter {



}

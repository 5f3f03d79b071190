/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lorsatia.c.config;

class AccessToken {

}

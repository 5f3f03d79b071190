/*
 * Declares an empty package-private class with no members.
 */
package com.lorsatia.transform;

class Marker {

}

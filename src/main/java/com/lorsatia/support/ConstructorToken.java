package com.lorsatia.support;

/**
 * Token type passed as an extra constructor parameter to reach
 * package-level constructors.
 */
class ConstructorToken {
  // implicit default constructor has default access.
}

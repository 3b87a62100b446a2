/*
 * Empty class with no fields or methods.
 */
package com.prinotix.object;

public class Article {
}

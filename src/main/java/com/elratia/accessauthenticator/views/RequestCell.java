/*
 * Declares an empty class with no fields or methods.
 */
package com.elratia.accessauthenticator.views;

public class RequestCell {
}

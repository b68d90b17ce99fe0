/*
 * Declares an empty public class with no fields or methods.
 */
package com.seldanix.forge.UserId;

public class UserIdUpdater {
}

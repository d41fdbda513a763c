/*
 * Declares UpdateManager, a class with no members or behavior.
 */
package me.fenteza.commons.managers

class UpdateManager {

}

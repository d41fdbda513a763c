/*
 * Declares Dialogs, a class with no members or behavior.
 */
package me.fenteza.commons.ui.dialogs

class Dialogs {
}

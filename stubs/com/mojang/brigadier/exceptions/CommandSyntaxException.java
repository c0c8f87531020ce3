// Stand-in for Brigadier's CommandSyntaxException: an unknown or incomplete command, or a bad argument.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}

package com.telvetor.mailboxgui.util;

/**
 * The languages of the command being dispatched or completed on this thread: the language of the
 * root label the sender typed, and the language the command words are read and shown in. Messages
 * rendered inside the scope use them, so a reply shows the root and the words the sender used.
 * Scopes nest, since a command may dispatch another; closing one restores the outer scope.
 */
public final class CommandLanguageContext implements AutoCloseable {
    /**
     * The scope is per thread, so a command dispatched or completed on another thread never sees
     * this one's languages.
     */
    private static final ThreadLocal<CommandLanguageContext> CURRENT = new ThreadLocal<>();
    private final String rootLanguage;
    private final String commandLanguage;
    private final CommandLanguageContext outer;

    private CommandLanguageContext(String rootLanguage, String commandLanguage, CommandLanguageContext outer) {
        this.rootLanguage = rootLanguage;
        this.commandLanguage = commandLanguage;
        this.outer = outer;
    }

    public static CommandLanguageContext open(String rootLanguage, String commandLanguage) {
        // The current scope becomes the outer one, which close() restores.
        CommandLanguageContext context = new CommandLanguageContext(rootLanguage, commandLanguage, CURRENT.get());
        CURRENT.set(context);
        return context;
    }

    /** The typed root's language inside a scope; outside one, the caller's own language. */
    public static String rootLanguage(String fallbackLanguage) {
        CommandLanguageContext context = CURRENT.get();
        return context == null ? fallbackLanguage : context.rootLanguage;
    }

    /** The command-word language inside a scope; outside one, the given fallback. */
    static String commandLanguage(String fallbackLanguage) {
        CommandLanguageContext context = CURRENT.get();
        return context == null ? fallbackLanguage : context.commandLanguage;
    }

    @Override
    public void close() {
        // Scopes must close in reverse order of opening, e.g. with try-with-resources; close()
        // restores this scope's outer one whatever is current. The outermost close removes the
        // value, so the thread keeps nothing afterwards.
        if (outer == null) CURRENT.remove();
        else CURRENT.set(outer);
    }
}

package com.elmevel.ai.eventcenter;

/**
 * Emitted by a media server on login, subscription or update changes.
 */
public final class ServerEvent extends Event {
    public enum Kind { LOGIN_CHANGED, SUBSCRIPTION_CHANGED, UPDATE_AVAILABLE }

    public final Kind kind;
    /**
     * What flag and detail mean depends on kind; nothing here ties them to a particular kind.
     */
    public final boolean flag;
    public final String detail;

    public ServerEvent(Kind kind, boolean flag, String detail) {
        this.kind = kind;
        this.flag = flag;
        this.detail = detail;
    }

    @Override public Topic topic() { return Topic.SERVER; }
}

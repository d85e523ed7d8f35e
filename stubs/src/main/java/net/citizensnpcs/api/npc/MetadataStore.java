/* Stand-in for the Citizens API type net.citizensnpcs.api.npc.MetadataStore, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api.npc;

/** Keyed values attached to an NPC; MailboxGUI stores its post-office flag here by reflection. */
public interface MetadataStore {
    <T> T get(String key);

    void setPersistent(String key, Object data);

    void remove(String key);
}

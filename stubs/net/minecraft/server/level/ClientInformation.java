// Stand-in for the game's ClientInformation: a client's settings; none matter here.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}

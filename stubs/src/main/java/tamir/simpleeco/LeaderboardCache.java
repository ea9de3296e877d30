// Stand-in for the companion plugin "SimpleEco" (tamir.simpleeco): its balance ranking cache. Nothing on this
// server shows the ranking, so nothing is cached and there is nothing to drop.
package tamir.simpleeco;

public final class LeaderboardCache {
    private LeaderboardCache() {
    }

    public static void invalidate() {
    }
}

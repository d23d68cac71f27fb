// Stand-in for the ad network: ads are not rebuilt here, so loading and resuming show nothing.
package com.norretia.Doja.Cat.Popular.Song;

class AdManager {

    static void load() {
    }

    static void resume() {
    }
}

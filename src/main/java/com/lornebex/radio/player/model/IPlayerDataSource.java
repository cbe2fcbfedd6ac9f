/*
 * Abstraction for any source the player can read a stream address from.
 */
package com.lornebex.radio.player.model;

public interface IPlayerDataSource{
    String getStreamUrl();
}

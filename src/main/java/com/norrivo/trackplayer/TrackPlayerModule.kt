package com.norrivo.trackplayer

import androidx.media3.common.Player

internal fun addToPlayerAndPrepareIfInitiallyEmpty(
    player: Player,
    addedItemCount: Int,
    add: () -> Unit,
) {
    // Adding zero items, or adding to a non-empty player, never triggers prepare.
    val shouldPrepareAfterAdd = player.mediaItemCount == 0 && addedItemCount > 0
    // Decide before adding, but prepare only after every item has been added.
    add()
    if (shouldPrepareAfterAdd) player.prepare()
}

// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvents {
    private static final SoundEvent NOTE_BLOCK_PLING = new SoundEvent("block.note_block.pling");
    public static final Holder<SoundEvent> f_12216_ = () -> NOTE_BLOCK_PLING;
}

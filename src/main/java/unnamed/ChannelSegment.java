package unnamed;

/** SEGMENT_SIZE cells of a BufferChannel: each cell has a state and an element. */
public final class ChannelSegment extends Segment {
    final BufferChannel channel;
    final Object[] states = new Object[ChannelSymbols.SEGMENT_SIZE];
    final Object[] elements = new Object[ChannelSymbols.SEGMENT_SIZE];

    public ChannelSegment(long id, ChannelSegment prev, BufferChannel channel) {
        super(id, prev);
        this.channel = channel;
    }

    /** Drops the link to the previous segment, which no receiver needs any more. */
    public void clean() { prev = null; }

    @Override
    public void onCancellation(int index, Throwable cause) { channel.cancelCell(this, index); }
}

/**
 * Plays one sequence of an ImageSet frame by frame. play picks a sequence and loop count, advance
 * steps through frames using per-frame durations scaled by speedScale, and draw paints the current
 * frame at x, y with transform. The sequence field must be set before play, because setFrame and
 * advance read frame counts from it. isDone reports completion, and an animation with a negative
 * loopsLeft repeats forever.
 */
class FrameAnimator implements Runnable
{
	int x;
	int y;
	int transform;
	ImageSet sequence;
	int sequenceId;
	int frameIndex;
	public int frameTicks;
		
	private int loopsLeft;
	private boolean stopped;
	private static int speedScale = 1;
	
	static private final int DEFAULT_SCALE = 2;
	
	static void noop(int nothing)
	{
	}
	
	static int invalidIndex(int index)
	{
		return -1;
	}
	
	public void run()
	{
	}
	
	FrameAnimator()
	{
		reset();
	}

	final void reset()
	{
		x = 0;
		y = 0;
		sequenceId = -1;
		frameIndex = 0;
		sequence = null;
		transform = 0;
		frameTicks = 0;
		loopsLeft = 1;
		stopped = true;
	}

	final void play(int sid, int loops)
	{
		// A restart happens only when stopped or when the sequence changes, so calling play again
		// with the same id while it is playing does not rewind.
		if (stopped || (sid != sequenceId))
		{
			sequenceId = sid;
			setFrame(0);
			// loopsLeft counts extra passes. A loops value of 1 gives 0, which is one pass and
			// then stop. A loops value of 0 or less gives a negative value that is never
			// decremented, so the animation repeats forever.
			loopsLeft = (loops - 1);
			stopped = false;
		}
	}

	final int setFrame(int frame)
	{
		if (sequenceId < 0)
			return -1;
		
		int i = sequence.getFrameCount(sequenceId);

		while (frame > i)
			frame -= i;
		
		frameIndex = frame;
		frameTicks = 0;
		
		return frame;
	}

	private int frameDuration()
	{
		if (sequenceId >= 0)
			return sequence.getFrameDuration(sequenceId, frameIndex)*speedScale;
		
		return 0;
	}

	final boolean isDone()
	{
		if (sequenceId < 0)
			return true;
		
		// Endless animations never report done.
		if (loopsLeft < 0)
			return false;
		
		return stopped;
	}
	
	void draw()
	{
		if (sequenceId < 0)
			return;

		sequence.paintAnimFrameEx(MainCanvas.graphics, sequenceId, frameIndex, x, y, transform, 0, 0);
	}

	final void advance(int ticks)
	{
		if (stopped)
			return;
		
		if (sequenceId < 0)
			return;
		
		// Each call adds exactly one tick, whatever the argument.
		++frameTicks;
		int duration;
		
		// Whole frame durations are consumed, so a large frameTicks can step over several frames
		// in one call.
		for (duration = frameDuration(); frameTicks >= duration; duration = frameDuration())
		{
			frameTicks -= duration;
			if (frameIndex < sequence.getFrameCount(sequenceId) - 1)
				++frameIndex;
			else
			{
				if (loopsLeft == 0)
				{
					stopped = true;
					break;
				}
				
				if (loopsLeft > 0)
					--loopsLeft;
				
				frameIndex = 0;
			}
		}
	}
}

public final class Racer extends Actor
{
	public static int gravity;
	public static boolean alive;
	public static int timer;
	public static int score;
	public static int throttle;
	public static Unit hud;
	
	public final void onCollide(Sprite actor, int sendr, int x, int y, int z)
	{
		if ((sendr == 0) && ((actor == null) || (actor.type != 25)))
			if (((state > 22) || (state < 20)) && (hurtTimer < 0))
			{
				Game.triggerFeedback(3, 400);
				health -= z;
				
				Sprite.tempSprite = Game.spawnSprite(61, 6, x, posY, posZ);
				Sprite.tempSprite.play(54, 1);
				Sprite.tempSprite.transform |= 0x800;
				
				if (health > 0)
					setState(5);
				else
				{
					alive = false;
					setState(20);
				}
				
				Game.healthChanged = true;
			}
	}
	
	public final void onCommand(int sendr, int data)
	{
		switch (sendr)
		{
			default:
				break;
			
			case 3:
				switch (type)
				{
					default:
						break;
					
					case 47:
						radius = Sprite.radiusFor(12);
						Game.trackSprite(this, true, 0);
						break;
				}
				break;
			
			case 10:
				switch (data)
				{
					default:
						break;
					
					case 5:
						hurtTimer = 1500;
						break;
					
					case 22:
						Game.postEvent((byte)18, eventArg);
						break;
				}
				break;
		}
	}
	
	public final boolean readDirection(int mode)
	{
		speed = 0;
		
		if ((MathUtil.keyHeld(3)) || (MathUtil.keyHeld(4)) || (MathUtil.keyHeld(1)) || (MathUtil.keyHeld(2)) || (MathUtil.keyHeld(7)) || (MathUtil.keyHeld(9)) || (MathUtil.keyHeld(13)) || (MathUtil.keyHeld(15)))
		{
			speed = 2048;
			
			if (MathUtil.keyHeld(3))
				angle = 180;
			if (MathUtil.keyHeld(4))
				angle = 0;
			if (MathUtil.keyHeld(1))
				angle = 270;
			if (MathUtil.keyHeld(2))
				angle = 90;
			// Diagonal checks run after the single directions so a diagonal key or a pair of keys
			// overrides them.
			if ((MathUtil.keyHeld(7)) || ((MathUtil.keyHeld(3)) && (MathUtil.keyHeld(1))))
				angle = 225;
			if ((MathUtil.keyHeld(9)) || ((MathUtil.keyHeld(4)) && (MathUtil.keyHeld(1))))
				angle = 315;
			if ((MathUtil.keyHeld(13)) || ((MathUtil.keyHeld(3)) && (MathUtil.keyHeld(2))))
				angle = 135;
			if ((MathUtil.keyHeld(15)) || ((MathUtil.keyHeld(4)) && (MathUtil.keyHeld(2))))
				angle = 45;
			
			if (speed != 0)
				return true;
		}
		
		return false;
	}
	
	public final void updatePhysics()
	{
		if (speed != 0)
		{
			int i = speed;
			posX = stepX(i);
			
			// throttle follows the horizontal component of the input direction
			i = Game.cosine(angle)*i>>8;
			i = MathUtil.fromFixed(i);
			throttle += i;
			// throttle stays within 50..110 whatever the accumulated input.
			if (throttle > 110)
				throttle = 110;
			else if (throttle < 50)
				throttle = 50;
		}
		
		if ((state > 22) || (state < 20))
		{
			// Outside states 20..22 the racer is held at height 12800, so gravity only acts while
			// that range is not entered.
			posZ = 12800;
		}
		
		// A zero gravity is treated as unset and replaced with the default downward step.
		if (gravity == 0)
			gravity = -1792;
		
		if (posZ > 0)
		{
			posY += gravity;
		}
		
		if ((posZ > 0) && (Game.steer != 0) && (posY <= MathUtil.toFixed(Game.maxY)) && (posY >= MathUtil.toFixed(Game.minY)))
		{
			int i = -Game.steer<<9;
			posX += i;
		}
		
		// The horizontal position is clamped to 32768..49152 after every movement source, so
		// steering and input can never push the racer out of that band.
		if (posX < 32768)
			posX = 32768;
		else if (posX > 49152)
			posX = 49152;
	
		commitPosition();
	}
}

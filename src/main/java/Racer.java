/**
 * Actor moved by direction keys within a fixed horizontal band. readDirection maps held keys to
 * one of eight headings at speed 2048. updatePhysics moves it, holds posZ at 12800 outside states
 * 20 to 22, applies gravity to posY and Game.steer to posX, and clamps posX to 32768..49152.
 * onCollide takes damage from anything except kind 25 and spawns a hit sprite. The static fields
 * are shared by every instance.
 */
public final class Racer extends Actor
{
	public static int gravity;
	public static boolean firing;
	public static int shotTimer;
	public static int aimScreenX;
	public static int aimScreenY;
	public static Unit lockedTarget;
	
	public final void onCollide(Sprite other, int event, int x, int y, int amount)
	{
		// Damage is skipped in states 20 to 22 and while timer is non-negative, and command 10
		// with argument 5 sets timer to 1500.
		if ((event == 0) && ((other == null) || (other.kind != 25)))
			if (((state > 22) || (state < 20)) && (timer < 0))
			{
				Game.playSound(3, 400);
				health -= amount;
				
				Sprite.temp = Game.spawnSprite(61, 6, x, posY, posZ);
				Sprite.temp.play(54, 1);
				Sprite.temp.transform |= 0x800;
				
				if (health > 0)
					setState(5);
				else
				{
					firing = false;
					setState(20);
				}
				
				Game.hudDirty = true;
			}
	}
	
	public final void onCommand(int cmd, int arg)
	{
		switch (cmd)
		{
			default:
				break;
			
			case 3:
				switch (kind)
				{
					default:
						break;
					
					case 47:
						animation = Sprite.animationFor(12);
						Game.placeSprite(this, true, 0);
						break;
				}
				break;
			
			case 10:
				switch (arg)
				{
					default:
						break;
					
					case 5:
						timer = 1500;
						break;
					
					case 22:
						Game.startEffect((byte)18, eventArg);
						break;
				}
				break;
		}
	}
	
	public final boolean readDirection(int mode)
	{
		speed = 0;
		
		if ((MainCanvas.keyHeld(3)) || (MainCanvas.keyHeld(4)) || (MainCanvas.keyHeld(1)) || (MainCanvas.keyHeld(2)) || (MainCanvas.keyHeld(7)) || (MainCanvas.keyHeld(9)) || (MainCanvas.keyHeld(13)) || (MainCanvas.keyHeld(15)))
		{
			speed = 2048;
			
			if (MainCanvas.keyHeld(3))
				heading = 180;
			if (MainCanvas.keyHeld(4))
				heading = 0;
			if (MainCanvas.keyHeld(1))
				heading = 270;
			if (MainCanvas.keyHeld(2))
				heading = 90;
			// Diagonal checks run last and override single-axis headings, so left plus up gives
			// 225 rather than 270.
			if ((MainCanvas.keyHeld(7)) || ((MainCanvas.keyHeld(3)) && (MainCanvas.keyHeld(1))))
				heading = 225;
			if ((MainCanvas.keyHeld(9)) || ((MainCanvas.keyHeld(4)) && (MainCanvas.keyHeld(1))))
				heading = 315;
			if ((MainCanvas.keyHeld(13)) || ((MainCanvas.keyHeld(3)) && (MainCanvas.keyHeld(2))))
				heading = 135;
			if ((MainCanvas.keyHeld(15)) || ((MainCanvas.keyHeld(4)) && (MainCanvas.keyHeld(2))))
				heading = 45;
			
			if (speed != 0)
				return true;
		}
		
		return false;
	}
	
	public final void updatePhysics()
	{
		if (speed != 0)
		{
			posX = offsetX(speed);
			
			// aimScreenY follows the horizontal component of the input direction
			aimScreenY += MainCanvas.fromFixed(Game.cos(heading)*speed>>8);
			// aimScreenY stays within 50..110 whatever the accumulated input.
			if (aimScreenY > 110)
				aimScreenY = 110;
			else if (aimScreenY < 50)
				aimScreenY = 50;
		}
		
		if ((state > 22) || (state < 20))
		{
			posZ = 12800;
		}
		
		// When unset, gravity defaults to -1792, so posY changes by -1792 per frame while posZ is
		// positive.
		if (gravity == 0)
			gravity = -1792;
		
		if (posZ > 0)
		{
			posY += gravity;
		}
		
		// Steering applies only while posY lies between the fixed-point minY and maxY, and each
		// steer unit moves posX by 512 against its sign.
		if ((posZ > 0) && (Game.steer != 0) && (posY <= MainCanvas.toFixed(Game.maxY)) && (posY >= MainCanvas.toFixed(Game.minY)))
		{
			posX += -Game.steer<<9;
		}
		
		if (posX < 32768)
			posX = 32768;
		else if (posX > 49152)
			posX = 49152;
	
		commitPosition();
	}
}

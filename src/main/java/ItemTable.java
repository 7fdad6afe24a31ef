public interface ItemTable
{
	/**
	 * Each row is {unit type, health, damage}; Game.registerSprite looks a row up by type.
	 */
	short[][] TABLE =
	{
		{1, 150, 20},
		{13, 15, 20},
		{29, 100, 0},
		{16, 30, 10},
		{47, 150, 0},
		{53, 100, 15},
		{62, 50, 10},
		{63, 400, 10},
		{-1, 60, 5},
		{-2, 60, 5},
	};
}

import org.junit.Test;
public class DebugTest extends GameHarness {
	@Test public void d() {
		Audio.unloadLevel(); Audio.setGameMode(0); Audio.changeScene(9); frames(3);
		PlayTest.put(40, 130);
		MainCanvas.instance.keyPressed(LEFT);
		for (int i = 0; i < 8; i++) { frames(1); System.out.println("x=" + PlayTest.px() + " y=" + PlayTest.py() + " st=" + Game.player.state + " terrain=" + Game.player.terrain + " facing=" + Game.player.facing+ " h=" + Game.player.heading + " sp=" + Game.player.speed); }
		MainCanvas.instance.keyReleased(LEFT);
		PlayTest.put(152, 120);
		MainCanvas.instance.keyPressed(UP);
		for (int i = 0; i < 8; i++) { frames(1); System.out.println("x=" + PlayTest.px() + " y=" + PlayTest.py() + " st=" + Game.player.state + " terrain=" + Game.player.terrain + " facing=" + Game.player.facing+ " h=" + Game.player.heading + " sp=" + Game.player.speed); }
		MainCanvas.instance.keyReleased(UP);
	}
}

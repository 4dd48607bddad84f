/*
 * Runs a MIDP vertical shooter on a full-screen Canvas. startGame builds the world, the sprite
 * pools and each stage's sprite set, then starts a thread whose run loop advances the game about
 * every 50 ms and asks for a repaint. Each pass runs, in order: entrance, game over, spawn script,
 * player fire, charged shot, effects, charge, collisions with per-stage movement, enemy shots,
 * escapes and stage exit; stage 3 adds the boss fight. Key handlers run on the UI thread and steer
 * the loop only through shared flags such as active, pauseMenu, charging and the world's move
 * flags. Time is read from the static tick, which the script tables and shooter timers expect to
 * fall. The static wavein flags, the ItemSprites slot arrays and the GameWorld fields are the
 * state every method reads and writes.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.AnimatedSprite;
import game.SpriteLayer;

/**
 * The Canvas side paints and takes keys on the UI thread, while run drives the game on gameThread;
 * both sides touch the same fields without locks.
 */
public final class GameScreen extends Canvas implements Runnable
{ 
  //游戏主画面类...............................................................................
  public GameScreen(MainMidlet midlet)
  {
    // Kept so the pause menu, game over, victory and ending paths can hand control back to the
    // midlet.
    this.midlet=midlet;
    // Full-screen mode is set before the size is read, so that W and H are read after the switch.
    setFullScreenMode(true);
    // running is set here and again in startGame; the thread itself is only started by startGame.
    W=getWidth(); H=getHeight(); running=true;
  }

  /**
   * Besides drawing, paint advances the boss entry and the flyer, so those move once per repaint
   * rather than once per loop pass.
   */
  protected final void paint(Graphics g)
  {
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE));
	// Nothing of the game is drawn before startGame sets initialized, or while active is false; a
	// paused screen gets only the menu layer and the help text below.
	if(initialized && active)
	{
      // Order matters: background first, the sprite layer over it, and the HUD strips last so they
      // cover sprites near the top and bottom edges.
      drawScrollingBackground(g);
      spriteLayer.render(g,this);
      // Both updates below run here on the UI thread, not in run.
      updateBossEntry(); 
      updateFlyer();
      drawHud(g);
	}
	if(!initialized)
	{
      g.setColor(100,100,100);
	}
    // The menu is drawn whenever pauseMenu is set; keyPressed clears active when it opens the
    // menu, so the game layer above is skipped then.
    if(pauseMenu){drawMenuLayer(g);}
	// drawHelpText tests menuShown itself, so this call draws nothing outside the help page.
	drawHelpText(g);
  }

  /**
   * The outer loop ends only when running is cleared by game over, the finale, a stage exit or the
   * quit-to-menu choice. The inner loop runs while active and stops when a key handler pauses.
   */
  public final void run()
  { 
    while(running)
	{
	  while(active)
	  {
	    updateEntrance();    //player entrance
	    // A life of zero or less ends the game here, but the rest of this pass still runs, because
	    // active is tested only at the loop head.
	    checkGameOver();
		  // The GameWorld steps first in each pass, before spawning and collisions.
		  world.update();
			updateSpawnScript();
		  // fireShots moves and hit-tests player tiles before updateFrame checks body and
		  // charged-shot contacts.
		  fireShots();
			updateChargedShot();
		  updateEffects();
		  updateCharge();
		  // updateFrame runs checkPlayerHits and then the stage's movement, so the escape checks
		  // later in the pass see this pass's positions.
		  updateFrame();
		  updateEnemyShots();     
			checkEscapes();
		  updateExit();
	    // bossActive is set only by beginBossEntry, so only stage 3 reaches the boss fight.
	    if(bossActive){updateBossFight();} //boss
		  // One pass per 50 ms is about 20 per second; every per-step speed in this class, such as
		  // 5 px for a shot, is per pass. An interrupted sleep is ignored and the pass goes on.
		  try{Thread.sleep(50);} 
		  catch (Exception ex){} 
		  // repaint only queues a paint; the paint runs later on the UI thread.
		  repaint();
	  }
	  // This spins without sleeping until a key handler clears pauseMenu and menuShown. The
	  // repaints keep the moving menu cursor visible and draw the help page once it is chosen.
	  while(pauseMenu || menuShown){repaint();}
    }
  }

  /**
   * Builds a fresh world for newStage, then starts the loop thread and the countdown. weapon is a
   * selectWeapon index from 1 to 4, life is the starting life-bar width, and startScore carries
   * the score across stages.
   */
  public final void startGame(int newStage,int weapon,int life,int startScore)
  { 
	  // A failed player creation leaves sound as it was, which is null in the first game.
	  try{sound=new MidiPlayer();}catch(Exception e){}
    // scriptIndex restarts at the first row. Each table's first row is due a few ticks below 180.
    scriptIndex=0;          //script index      
	  tick=180;     //Tick=180-0s
	  running=true;
	  active=true;
    stage=newStage;
	  score=startScore;
	  // wavein is static and would otherwise keep flags from the previous stage or game.
	  for(int i=0;i<16;i++){wavein[i]=false;}   //wavein set to false          
	  // A java.util.Timer cannot schedule again once cancelled, and every exit path cancels it, so
	  // each game needs a new one.
	  timer=new Timer();
	  assets=new Assets(newStage);         //ready a  level Assets
	  pools=new ItemSprites();                   //create a ItemSprites
	  // A TimerTask can be scheduled only once, so a fresh task goes with the fresh Timer.
	  countdownTask=new CountdownTask();
	  rand=new Random(); 
	  world=new GameWorld(W/2,80,W,H);             //create a GameWorld
	  // Every sprite that can appear is added once here and then parked at negative coordinates
	  // off screen; play moves them in and out instead of creating sprites.
	  spriteLayer=new SpriteLayer();             //create a image maneger
	  spriteLayer.addSprite(world.chargeSprite);
	  world.chargeSprite.setPosition(-150,-100);
	  world.life=life;  //Life level
      spriteLayer.addSprite(world.player);         //add player
	  world.player.setBounds(6,15,6,8); 
      world.alloweditem[0].setBounds(6,15,1,8);
	  world.alloweditem[1].setBounds(6,15,1,8);
	  world.alloweditem[2].setBounds(6,15,1,8);
	  // Stages 1 and 2 add the weapon pickup, the four formation enemies in action, the shielded
	  // sprite and all three shooters; stage 3 adds the boss and only two shooters.
	  if(newStage==1 || newStage==2)
	  {
      spriteLayer.addSprite(world.effectSprite);
	  world.effectSprite.setPosition(-100,-100);
	  for(int i=0;i<4;i++)
	  {
		  world.action[i].setPosition(-100,-200);
		  spriteLayer.addSprite(world.action[i]);
	  }
	  world.bossEffectSprite.setPosition(-100,-100);
      spriteLayer.addSprite(world.bossEffectSprite);
	   for(int i=0;i<3;i++)
	   {
			spriteLayer.addSprite(world.alloweditem[i]);
            world.alloweditem[i].setPosition(-100,-100);
	   }
    }
	  if(newStage==3)
	  {
		  // Stage 3 takes the boss sprite and shooter frames from the world and starts the boss at
		  // 250 health, which updateBossFight drains.
		  boss=world.getBossSprite();
	 	  world.loadShooterSprite();
          spriteLayer.addSprite(world.alloweditem[0]);
      	  world.alloweditem[0].setPosition(-100,-100);
		  boss.setPosition(-200,-200);
          spriteLayer.addSprite(world.alloweditem[1]);
          world.alloweditem[1].setPosition(-100,-100);
      	  spriteLayer.addSprite(boss);
		  bossHealth=250;
         // way[8..16] are the nine shots of the boss's downward fan in updateBossFight; only stage
         // 3 adds them.
         for(int i=8;i<17;i++)
		 {
            pools.way[i].setPosition(-20,-20);
			spriteLayer.addSprite(pools.way[i]);
		 }
		 world.bossEffectSprite.setPosition(-100,-100);
		 spriteLayer.addSprite(world.bossEffectSprite);
		 // A failed read leaves the two shooters with whatever frames they had.
		 try
		 {
		  world.alloweditem[0].setFrames(assets.readResource("enemy.bin",0X6E5),32,32);
		  world.alloweditem[1].setFrames(assets.readResource("enemy.bin",0X58B),32,32);
		 }
		 catch(Exception x){}
	 }
	// way[0..7] are the eight-direction burst shared by the stage 1 and 2 shooters and by the boss
	// volley.
	for(int i=0;i<8;i++)
	 {
      pools.way[i].setPosition(-20,-20);
      spriteLayer.addSprite(pools.way[i]);
	 }
	// key sprites carry aimed enemy shots and tile sprites carry player shots; both pools stay
	// parked until used.
	for(int i=0;i<pools.key.length;i++)
    { 
		pools.key[i].setPosition(-20,-20);
	    spriteLayer.addSprite(pools.key[i]);
	}
	for(int i=0;i<pools.tile.length;i++)
	{
        spriteLayer.addSprite(pools.tile[i]);
		pools.tile[i].setPosition(-100,100);
	}
      // The player starts 32 px above the bottom near the centre; updateEntrance then lifts it to
      // H-80.
      world.player.setPosition(W/2-18,H-32);   
      spriteLayer.addSprite(assets.backdropSprite); 
      assets.backdropSprite.setPosition(-20,-20); 
	  // Two large and two small effect slots; spawnSparkAt and spawnPuffAt fill them and
	  // updateEffects frees them.
	  for(int i=0;i<2;i++)
	  { 
        pools.big[i].setPosition(-100,100);
	    spriteLayer.addSprite(pools.big[i]);
	    pools.small[i].setPosition(-100,-100);
	    spriteLayer.addSprite(pools.small[i]);
	  }
      // Set only once every sprite is in the layer, so paint never renders a half-built scene.
      initialized=true;
      try
	  {
		 assets.readResource("menu.bin",10534);
	     bottomShape=assets.readResource("menu.bin",20211);
         topShape=assets.readResource("menu.bin",20631);
      }
      catch(Exception x){}
	  // The weapon is applied before the thread starts, so the first pass already has chargeRate
	  // and the charged sprite frames.
	  selectWeapon(weapon);

	  System.gc();         //垃圾回收	 	 
      gameThread=new Thread(this); 
      active=true;         //game start	  
	  // Set before the thread starts, so the first pass already runs the entrance and keyPressed
	  // ignores movement and fire until the entrance ends.
	  playerEntering=true; 
	  midlet.loaded=true;
      gameThread.start();          //thread start	 	  
	  playerEntering=true;  
      // The countdown task runs at once and then every 1000 ms.
      timer.schedule(countdownTask,0,1000); 
	  try
	  {
	    // Music starts only when the global sound switch is on; a failure to play is ignored.
	    if(MainMidlet.soundOn){sound.play(0,-1);}
	  }
      catch(Exception e){}
  }

    /**
     * The life bar is world.life pixels wide, so each 5-point hit shortens it by 5 px. The charge
     * bar is chargeLevel pixels wide and reaches about 50 when the charged shot fires.
     */
    private void drawHud(Graphics g)
	{
      // The bottom strip fills the last 16 rows, the same band where updateEnemyShots frees aimed
      // shots.
      g.drawImage(bottomShape,0,H-16,0);
	  g.drawImage(topShape,0,0,0);

      g.setColor(255,100,150);
      // A life of zero or less gives a bar width of zero or less, and checkGameOver ends the game
      // at that point.
      g.fillRoundRect(117,H-10,world.life,5,2,2);	
	
      g.setColor(255,150,150);
      // After a charged shot fires, chargeLevel stays at -5 plus the rate (-2 for weapon 1) until
      // the key is released.
      g.fillRoundRect(34,H-10,chargeLevel,5,2,2);
    
	  g.setColor(0,0,0);
	  // MIDP treats anchor 0 as TOP|LEFT, so the score's top-left corner is at (37,1).
	  g.drawString(""+score,37,1,0); 

    }

  /**
   * Only the current row is compared with tick on each pass. A row is {tick, wave, bonus type,
   * count, 0}; the fifth value is not read here. When tick equals the row's first value the wave
   * spawns and scriptIndex moves on, so the row fires once. Example: script1 row {176,7,1,4,0}
   * calls spawnWave(7,4) at tick 176, and bonus type 1 adds no pickup.
   */
  private void updateSpawnScript()
  {
	 switch(stage)
	 {
       case 1:if(tick==script1[scriptIndex][0])
		        {	
              System.gc();
				      spawnWave(script1[scriptIndex][1],script1[scriptIndex][3]);

		      // Bonus types 2 to 4 turn the wave into a bonus wave. world.bonusPending allows one
		      // pickup at a time, so a later bonus row is ignored until the current pickup is
		      // taken or lost.
		      if(script1[scriptIndex][2]==2 || script1[scriptIndex][2]==3 || script1[scriptIndex][2]==4)
              {
	            if(!world.bonusPending)
                {
				  world.bonusPending=true;
				  bonusType=script1[scriptIndex][2];
				  if(bonusType==2){world.effectSprite.setFrames(world.getItemImage(2),16,16);}
		          if(bonusType==3){world.effectSprite.setFrames(world.getItemImage(3),16,16);}
			      if(bonusType==4){world.effectSprite.setFrames(world.getItemImage(4),16,16);}
				}
			  }
			     // The index stops at the last row. That row still fires at its tick and cannot
			     // match again once tick falls below it.
			     if(scriptIndex<script1.length-1)scriptIndex++;  
		        }

	    // Stage 1 ends at tick 50, after its last row at 55, and updateExit then flies the player
	    // out. The flag is set again on every pass at that tick, which changes nothing.
	    if(tick==50)
	    {
		  stageClear=true;
		  return;
		}
	  break;
	    // Stage 2 reads script2, whose wave ids 0 to 15 go through spawnWaveAlt, and ends at tick
	    // 65.
	    case 2:if(tick==script2[scriptIndex][0])
		        {
                  System.gc();
			      spawnWaveAlt(script2[scriptIndex][1],script2[scriptIndex][3]);
		          if(script2[scriptIndex][2]==2 || script2[scriptIndex][2]==3 || script2[scriptIndex][2]==4)
                  {
                  if(!world.bonusPending)
	              {
				    world.bonusPending=true;
				    bonusType=script2[scriptIndex][2];
				    if(bonusType==2){world.effectSprite.setFrames(world.getItemImage(2),16,16);}
		            if(bonusType==3){world.effectSprite.setFrames(world.getItemImage(3),16,16);}
			        if(bonusType==4){world.effectSprite.setFrames(world.getItemImage(4),16,16);}
				  }
				  }	      
			     if(scriptIndex<script2.length-1){scriptIndex++;}
		  		}
	
	    if(tick==65)
	    {
		  stageClear=true;
		  return;
		}
	  break;
       // Stage 3 has no table. When tick runs down to 0 it wraps to 185, so the timed spawns below
       // repeat for as long as the boss lives.
       case 3:if(tick==0)
	          {tick=185;}
	          // At 176 the boss is armed and placed above the screen, centred for its 48-px width;
	          // updateBossEntry then brings it down and sets tick to 170.
	          if(tick==176){beginBossEntry();boss.setPosition(W/2-24,-48);}
	          // As tick falls, shooter 1 comes at 164 (164%15 is 14) and shooter 0 at 157 (157%15
	          // is 7), so the two alternate seven and eight ticks apart.
	          if(tick%15==7){spawnEnemy(0);}
	          if(tick%15==14){spawnEnemy(1);}
                  // nextInt()%6 lies in -5..5, so abs gives 0..5 and the shielded type is 2..7.
                  // spawnReady allows one at a time and is set again when that sprite is hit or
                  // leaves the screen.
                  if(tick%10==5 && spawnReady){spawnEnemy(Math.abs(rand.nextInt()%6)+2);spawnReady=false;}	          
	  break;
     }
  }
   
  /**
   * A formation enemy that leaves the screen counts as escaped. When destroyed plus escaped
   * reaches 4 for its wave, both counters reset and the wave flag clears, and spawnWave needs that
   * before it starts any formation. In stage 1, waves 0 and 1 leave downward, wave 2 to the right
   * and wave 3 to the left, matching how updateStageA moves them.
   */
  private void checkEscapes()
  {
    if(stage==1)
	{
      if(wavein[0])
      {
        for(int i=0;i<4;i++)
		{
          if(world.birdAlive[i] && world.action[i].getPosY()>H)
		  {
		    escapedA++;
		    world.birdAlive[i]=false;
            // The total is compared with 4, not with the spawn count; every row of both script
            // tables spawns 4.
            if(destroyedA+escapedA ==4)
		    {
			  destroyedA=0;
		      escapedA=0;
	          wavein[0]=false;
		    }
		  }
	    }
	  }
      if(wavein[1])
      {
        for(int i=0;i<4;i++)
		{
          if(world.enemyAlive[i] && world.action[i].getPosY()>H)
		  {
		    escapedB++;
		    world.enemyAlive[i]=false;
            if(destroyedB+escapedB ==4)
		    {
			  destroyedB=0;
		      escapedB=0;
	          wavein[1]=false;
		    }
		  }
	    }
	  }
      if(wavein[2])
      {
        for(int i=0;i<4;i++)
		{
          if(world.itemCollected[i] && world.action[i].getPosX()>W)
		  {
		    escapedC++;
		    world.itemCollected[i]=false;
            if(destroyedC+escapedC ==4)
		    {
			  destroyedC=0;
		      escapedC=0;
	          wavein[2]=false;
		    }
		  }
	    }
	  }
      if(wavein[3])
      { 
        for(int i=0;i<4;i++)
		{
          if(world.bulletFired[i] && world.action[i].getPosX()< -16)
		  {
		    escapedD++;
            world.bulletFired[i]=false;
            if(destroyedD+escapedD ==4)
            {
			  destroyedD=0;
		      escapedD=0;
	          wavein[3]=false;
		    }
		  }
	    }
	  }
	// A shooter leaves once more than 3 ticks have passed since its entry finished, because
	// bulletTimers holds the arrival tick and tick falls: arriving at 160, it starts leaving at
	// 156. Slots 0, 1 and 2 climb up-left, straight up and up-right, and are cleared with their
	// burst flag above y -32.
	if(world.enemySpawned[0] && world.bulletTimers[0]-tick>3)
	{
       world.alloweditem[0].moveBy(-2,-2);
       if(world.alloweditem[0].getPosY()<-32)
	   {
         world.enemySpawned[0]=false;
		 world.powerUnlocked[0]=false;
         world.alloweditem[0].setPosition(-100,-100);
		 world.bulletTimers[0]=0;
	   }
	}
    if(world.enemySpawned[1] && world.bulletTimers[1]-tick>3)
	{
       world.alloweditem[1].moveBy(0,-2);
       if(world.alloweditem[1].getPosY()<-32)
	   {
         world.enemySpawned[1]=false;
		 world.powerUnlocked[1]=false;
         world.alloweditem[1].setPosition(-100,-100);
		 world.bulletTimers[1]=0;
	   }
	}
	if(world.enemySpawned[2]  && world.bulletTimers[2]-tick>3)
	{
       world.alloweditem[2].moveBy(2,-2);
       if(world.alloweditem[2].getPosY()<-32)
	   {
         world.enemySpawned[2]=false;
		 world.powerUnlocked[2]=false;
         world.alloweditem[2].setPosition(-100,-100);
		 world.bulletTimers[2]=0;
	   }
	}
	 }
    if(stage==2)
    {
      if(wavein[0])
      {
        for(int i=0;i<4;i++)
	    {
          if(world.birdAlive[i] && world.action[i].getPosX()<-16)
		  {
		    escapedA++;
		    world.birdAlive[i]=false;
            if(destroyedA+escapedA ==4)
		    {
			  destroyedA=0;
		      escapedA=0;
	          wavein[0]=false;
		    }
		  }
	    }
      }
      if(wavein[1])
      {
        for(int i=0;i<4;i++)
	    {
          if(world.enemyAlive[i] && world.action[i].getPosX()>W)
		  {
		    escapedB++;
		    world.enemyAlive[i]=false;
            if(destroyedB+escapedB ==4)
		    {
			  destroyedB=0;
		      escapedB=0;
	          wavein[1]=false;
		    }
		  }
	    }
      }
      if(wavein[2])
      {
        for(int i=0;i<4;i++)
	    {
          if(world.itemCollected[i] && world.action[i].getPosX()< -16)
		  {
		    escapedC++;
		    world.itemCollected[i]=false;
            if(destroyedC+escapedC ==4)
		    {
			  destroyedC=0;
		      escapedC=0;
	          wavein[2]=false;
		    }
		  }
	    }
      }
      if(wavein[3])  
      {
        for(int i=0;i<4;i++)
	    {
          if(world.bulletFired[i] && world.action[i].getPosX()>W)
		  {
		    escapedD++;
            world.bulletFired[i]=false;
            if(destroyedD+escapedD ==4)
		    {
			  destroyedD=0;
		      escapedD=0;
	          wavein[3]=false;
		    }
		  }
	    }
      }
      // Stage 2 shooters leave left, up and right, the sides they came from; their burst flag is
      // not cleared here.
      if(world.enemySpawned[0]  && world.bulletTimers[0]-tick>3)
	  {
         world.alloweditem[0].moveBy(-2,0);
         if(world.alloweditem[0].getPosX()<-32)
	     {
		    world.enemySpawned[0]=false;
            world.alloweditem[0].setPosition(-100,-100);
		    world.bulletTimers[0]=0;
	     }
	  }
      if(world.enemySpawned[1] && world.bulletTimers[1]-tick>3)
	  {
         world.alloweditem[1].moveBy(0,-2);
         if(world.alloweditem[1].getPosY()<-32)
	     {
            world.enemySpawned[1]=false;
            world.alloweditem[1].setPosition(-100,-100);
		    world.bulletTimers[1]=0;
	     }
	  }
	  if(world.enemySpawned[2]  && world.bulletTimers[2]-tick>3)
	  {
         world.alloweditem[2].moveBy(2,0);
         if(world.alloweditem[2].getPosX()>W)
	     {
		    world.enemySpawned[2]=false;
            world.alloweditem[2].setPosition(-100,-100);
		    world.bulletTimers[2]=0;
	     }
	  }  
   }
   // Stage 3 shooters only fall, so they are cleared once below the bottom edge.
   if(stage==3)
	{
	  if(world.enemySpawned[0])
	  {
         if(world.alloweditem[0].getPosY()>H)
	     {
            world.enemySpawned[0]=false;
            world.alloweditem[0].setPosition(-100,-100);
	     }
	  }
	  if(world.enemySpawned[1])
	  {
         if(world.alloweditem[1].getPosY()>H)
	     {
            world.enemySpawned[1]=false;
            world.alloweditem[1].setPosition(-100,-100);
	     }
	  }
    }
  }

  /**
   * Tests player shot tile index against every live target; inside the wave loops, shot indexes
   * the four wave enemies. A tile does 3 damage: two hits kill a wave enemy at 6, ten a shooter at
   * 30 (six at 18 in stage 3), and two a shielded sprite at 4 hit points. A hit parks the tile and
   * frees its slot, so one tile damages at most one target.
   */
  private void checkHits(int index)
  {
	 if(wavein[0])
     {
        for(int shot=0;shot<4;shot++)
	    {
		  // pools.safe[index] marks the tile as in flight. After a hit parks the tile, the later
		  // enemies in the loop fail this test, so one tile cannot hit twice.
		  if(pools.tile[index].overlaps(world.action[shot]) && pools.safe[index])
		  {
            // Every hit shows a small puff, whether or not it kills.
            spawnPuffAt(world.action[shot]);
            world.enemy_strength[shot]-=3;
		    if(world.enemy_strength[shot]<=0)
			{
		      destroyedA++;
			  // The wave's counters reset at once when this kill completes the set of four.
			  if(destroyedA+escapedA==4){wavein[0]=false;escapedA=0;destroyedA=0;}
			  spawnSparkAt(world.action[shot]);
			  // The fourth enemy of a bonus wave, with world.bonusPending set by the script, drops
			  // the pickup where it died. updateFrame then lets the pickup fall.
			  if(shot==3 && world.bonusPending)
			  {
				 bonusActive=true;
				 world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			  }
	          // The dead enemy is parked off screen and its alive flag cleared, so movement,
	          // escape and contact checks skip it.
	          world.action[shot].setPosition(-100,-100);
		      world.birdAlive[shot]=false;
		      score+=10;
		    } 
	        // The tile is parked and freed on any hit, even when the enemy survives.
	        pools.tile[index].setPosition(-100,100);
            pools.safe[index]=false;
		  }
	    }
	 }
	 if(wavein[1])
     {
        for(int shot=0;shot<4;shot++)
	    {
		  if(pools.tile[index].overlaps(world.action[shot]) && pools.safe[index])
		  {
            spawnPuffAt(world.action[shot]);
            world.enemy_strength[shot]-=3;
		    if(world.enemy_strength[shot]<=0)
			{
		      destroyedB++;
			  if(destroyedB+escapedB==4){wavein[1]=false;destroyedB=0;escapedB=0;}
			  spawnSparkAt(world.action[shot]);	
			  if(shot==3 && world.bonusPending)
			  {
				 bonusActive=true;
				 world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			  }
	          world.action[shot].setPosition(-100,-100);
		      world.enemyAlive[shot]=false;
		      score+=10;
		    } 
	        pools.tile[index].setPosition(-100,100);
            pools.safe[index]=false;
		  }
	    }
	 }
	 if(wavein[2])
     {
        for(int shot=0;shot<4;shot++)
	    {
		  if(pools.tile[index].overlaps(world.action[shot]) && pools.safe[index])
		  {
            spawnPuffAt(world.action[shot]);
            world.enemy_strength[shot]-=3;
		    if(world.enemy_strength[shot]<=0)
			{
		      destroyedC++;
			  if(destroyedC+escapedC==4){wavein[2]=false;destroyedC=0;escapedC=0;}
			  spawnSparkAt(world.action[shot]);	
			  if(shot==3 && world.bonusPending)
			  {
				 bonusActive=true;
				 world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			  }
	          world.action[shot].setPosition(-100,-100);
		      world.itemCollected[shot]=false;
		      score+=10;
		    } 
	        pools.tile[index].setPosition(-100,100);
            pools.safe[index]=false;
		  }
	    }
	 }
	 if(wavein[3])
     {
        for(int shot=0;shot<4;shot++)
	    {
		  if(pools.tile[index].overlaps(world.action[shot]))
		  {
            spawnPuffAt(world.action[shot]);
            world.enemy_strength[shot]-=3;
		    if(world.enemy_strength[shot]<=0)
			{
		      destroyedD++;
			  if(destroyedD+escapedD==4){wavein[3]=false;destroyedD=0;escapedD=0;}
			  spawnSparkAt(world.action[shot]);
			  if(shot==3 && world.bonusPending)
			  {
				 bonusActive=true;
				 world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			  }
	          world.action[shot].setPosition(100,-100);
		      world.bulletFired[shot]=false;
		      score+=10;
		    } 
	        pools.tile[index].setPosition(-100,100);
            pools.safe[index]=false;
		  }
	    }
	 }
      // Shooters are tested with collidesWith rather than overlaps, and a kill scores 50.
      if(world.enemySpawned[0])
      {
         if(pools.tile[index].collidesWith(world.alloweditem[0],world.alloweditem[0]))
		 {
           spawnPuffAt(world.alloweditem[0]); 
		   world.shooterHp[0]-=3; 
		   if(world.shooterHp[0]<=0)
		   {
	         spawnSparkAt(world.alloweditem[0]);
             world.alloweditem[0].setPosition(100,-100);
		     world.enemySpawned[0]=false;
		     world.bulletTimers[0]=0;
		     score+=50;
		   }  
	      pools.tile[index].setPosition(-100,100); 
          pools.safe[index]=false; 
		 }
      } 
      if(world.enemySpawned[1])
      {
         if(pools.tile[index].collidesWith(world.alloweditem[1],world.alloweditem[1]))
 		 { 
           spawnPuffAt(world.alloweditem[1]); 
		   world.shooterHp[1]-=3; 
		   if(world.shooterHp[1]<=0)
		   {
	         spawnSparkAt(world.alloweditem[1]);
             world.alloweditem[1].setPosition(100,-100);
		     world.enemySpawned[1]=false;
		     world.bulletTimers[1]=0;
		     score+=50;
		   }  
	      pools.tile[index].setPosition(-100,100); 
          pools.safe[index]=false; 
		 }
      }
	  if(world.enemySpawned[2])
      {
         if(pools.tile[index].collidesWith(world.alloweditem[2],world.alloweditem[2]))
         { 
           spawnPuffAt(world.alloweditem[2]); 
		   world.shooterHp[2]-=3; 
		   if(world.shooterHp[2]<=0)
		   {
	         spawnSparkAt(world.alloweditem[2]);
             world.alloweditem[2].setPosition(100,-100);
		     world.enemySpawned[2]=false;
		     world.bulletTimers[2]=0;
		     score+=50;
		   }  
	       pools.tile[index].setPosition(-100,100); 
           pools.safe[index]=false; 
		 }    
      } 
	  // Each block needs the tile to overlap the shielded sprite. A hit in one block parks the
	  // tile at (-100,100), so the later blocks in the same call see no overlap.
	  if(stage==1)
	  {
        if(world.shielded)
        { 
          if(pools.tile[index].overlaps(world.bossEffectSprite) ){
		    world.shieldedHp-=2;
		    if(world.shieldedHp<=0)
		    {
		    spawnSparkAt(world.bossEffectSprite);
            world.bossEffectSprite.setPosition(100,-100);
		    world.shielded=false;
		    score+=20;
		    } 
	        pools.tile[index].setPosition(-100,100); 
            pools.safe[index]=false; 
		  }
	    }
		if(world.shielded)
        { 
          if(pools.tile[index].overlaps(world.bossEffectSprite) ){
		    world.shieldedHp-=2;
		    if(world.shieldedHp<=0)
		    {
		    spawnSparkAt(world.bossEffectSprite);
            world.bossEffectSprite.setPosition(100,-100);
		    world.shielded=false;
		    score+=20;
		    } 
	        pools.tile[index].setPosition(-100,100); 
            pools.safe[index]=false; 
		  }
	    }
        if(world.shielded)
        { 
          if(pools.tile[index].overlaps(world.bossEffectSprite) ){
		    world.shieldedHp-=2;
		    if(world.shieldedHp<=0)
		    {
		    spawnSparkAt(world.bossEffectSprite);
            world.bossEffectSprite.setPosition(100,-100);
		    world.shielded=false;
		    score+=20;
		    } 
	        pools.tile[index].setPosition(-100,100); 
            pools.safe[index]=false; 
		  }
	    }
	    if(world.shielded)
        { 
          if(pools.tile[index].overlaps(world.bossEffectSprite) ){
		    world.shieldedHp-=2;
		    if(world.shieldedHp<=0)
		    {
		    spawnSparkAt(world.bossEffectSprite);
            world.bossEffectSprite.setPosition(100,-100);
		    world.shielded=false;
		    score+=20;
		    } 
	        pools.tile[index].setPosition(-100,100); 
            pools.safe[index]=false; 
		  }
	    }
	  }
		if(stage==2)
        if(world.shielded)
         { 
           if(pools.tile[index].overlaps(world.bossEffectSprite) ){
		     world.shieldedHp-=2;
		     if(world.shieldedHp<=0)
		     {
		     spawnSparkAt(world.bossEffectSprite);
             world.bossEffectSprite.setPosition(100,-100);
		     world.shielded=false;
		     score+=20;
		     } 
	         pools.tile[index].setPosition(-100,100); 
             pools.safe[index]=false; 
		   }
	    }
		// In stage 3 a shield kill scores 10 instead of 20.
		if(stage==3)
        if(world.shielded)
         { 
          if(pools.tile[index].overlaps(world.bossEffectSprite) ){
		    world.shieldedHp-=2;
		    if(world.shieldedHp<=0)
		    {
		    spawnSparkAt(world.bossEffectSprite);
            world.bossEffectSprite.setPosition(100,-100);
		    world.shielded=false;
		    score+=10;
		    } 
	        pools.tile[index].setPosition(-100,100); 
            pools.safe[index]=false; 
			// Any hit, not only the kill, lets updateSpawnScript pick the next shielded type at
			// its next tick%10==5.
			spawnReady=true;
		  }
	    }
   }

  /**
   * Body contact destroys a wave enemy, counts toward its wave's total, still scores 10 and costs
   * 5 life. A charged shot from weapons 1 to 3 deals 8, so it kills a wave enemy at 6 in one hit.
   * Weapon 4's charged sprite does no damage here; updateEnemyShots uses it to erase bullets.
   */
  private void checkPlayerHits(){
	if(wavein[0]){
      for(int i=0;i<4;i++){
		// Body contact kills the enemy whatever its strength. The kill still counts toward the
		// wave, and the player loses 5 life.
		if(world.birdAlive[i] && world.action[i].collidesWith(world.player,world.player))
		{
		  destroyedA++; 
	      if(destroyedA+escapedA==4){wavein[0]=false;escapedA=0;destroyedA=0;} 
	      spawnSparkAt(world.action[i]);
          world.action[i].setPosition(-100,-100);
		  world.birdAlive[i]=false;
		  score+=10;
		  world.life-=5;
        }
		// shooting is true while a charged shot is live. Its 8 damage applies on every pass the
		// charged sprite overlaps, so a 6-strength enemy dies on the first overlapping pass.
		if(world.birdAlive[i] && shooting) {
		  if(world.weapon==1||world.weapon==2||world.weapon==3) {
             if(world.chargeSprite.overlaps(world.action[i])){
			   world.enemy_strength[i]-=8;
		       if(world.enemy_strength[i]<=0)
			   {
		         destroyedA++;
			     if(destroyedA+escapedA==4){wavein[0]=false;escapedA=0;destroyedA=0;}
			     spawnSparkAt(world.action[i]);	
			     if(i==3 && world.bonusPending)
			     {
				   bonusActive=true;
				   world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			      } 
	             world.action[i].setPosition(-100,-100);
		         world.birdAlive[i]=false;
			     score+=10;
				} 
			 }
		  }
        }
      }
	}
	if(wavein[1]){
      for(int i=0;i<4;i++){
		if(world.enemyAlive[i] && world.action[i].collidesWith(world.player,world.player))
		{
		  destroyedB++; 
	      if(destroyedB+escapedB==4){wavein[1]=false;escapedB=0;destroyedB=0;} 
	      spawnSparkAt(world.action[i]);
          world.action[i].setPosition(-100,-100);
		  world.enemyAlive[i]=false;
		  score+=10;
		  world.life-=5;
        }
		if(world.enemyAlive[i] && shooting) {
		  if(world.weapon==1||world.weapon==2||world.weapon==3) {
             if(world.chargeSprite.overlaps(world.action[i])){
			   world.enemy_strength[i]-=8;
		       if(world.enemy_strength[i]<=0)
			   {
		         destroyedB++;
			     if(destroyedB+escapedB==4){wavein[1]=false;escapedB=0;destroyedB=0;}
			     spawnSparkAt(world.action[i]);	
			     if(i==3 && world.bonusPending)
			     {
				   bonusActive=true;
				   world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			      } 
	             world.action[i].setPosition(-100,-100);
		         world.enemyAlive[i]=false;
			     score+=10;
				} 
			 }
		  }
        }
      }
	}
	if(wavein[2]){
      for(int i=0;i<4;i++){
		if(world.itemCollected[i] && world.action[i].collidesWith(world.player,world.player))
		{
		  destroyedC++; 
	      if(destroyedC+escapedC==4){wavein[2]=false;escapedC=0;destroyedC=0;} 
	      spawnSparkAt(world.action[i]);
          world.action[i].setPosition(-100,-100);
		  world.itemCollected[i]=false;
		  score+=10;
		  world.life-=5;
       }
	   if(world.itemCollected[i] && shooting) {
		  if(world.weapon==1||world.weapon==2||world.weapon==3) {
             if(world.chargeSprite.overlaps(world.action[i])){
			   world.enemy_strength[i]-=8;
		       if(world.enemy_strength[i]<=0)
			   {
		         destroyedC++;
			     if(destroyedC+escapedC==4){wavein[2]=false;escapedC=0;destroyedC=0;}
			     spawnSparkAt(world.action[i]);	
			     if(i==3 && world.bonusPending)
			     {
				   bonusActive=true;
				   world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			      } 
	             world.action[i].setPosition(-100,-100);
		         world.itemCollected[i]=false;
			     score+=10;
				} 
			 }
		  }
        }	
      }
	}
	if(wavein[3]){
      for(int i=0;i<4;i++){
		if(world.bulletFired[i] && world.action[i].collidesWith(world.player,world.player))
		{
		  destroyedD++; 
	      if(destroyedD+escapedD==4){wavein[3]=false;escapedD=0;destroyedD=0;} 
	      spawnSparkAt(world.action[i]);
          world.action[i].setPosition(-100,-100);
		  world.bulletFired[i]=false;
		  score+=10;
		  world.life-=5;
       }
	   // Wave 3 enemies die on any charged-shot overlap without touching enemy_strength.
	   if(world.bulletFired[i] && shooting) {
		  if(world.weapon==1||world.weapon==2||world.weapon==3) {
             if(world.chargeSprite.overlaps(world.action[i])){
		       destroyedD++;
			   if(destroyedD+escapedD==4){wavein[3]=false;escapedD=0;destroyedD=0;}
			   spawnSparkAt(world.action[i]);	
			   if(i==3 && world.bonusPending)
			   {
				  bonusActive=true;
				  world.effectSprite.setPosition(world.action[3].getPosX(),world.action[3].getPosY());
			   } 
	           world.action[i].setPosition(-100,-100);
		       world.bulletFired[i]=false;
			   score+=10;
			} 
		  }
        }	
      }
	}
    // Shooter contact costs 5 life, takes 10 from the shooter and pushes the player 20 px down, so
    // a 30-hp shooter dies on the third contact.
    if(world.enemySpawned[0])
	{
       if(world.alloweditem[0].collidesWith(world.player,world.player))
	   {
        world.life-=5;  
        world.shooterHp[0]-=10;
	    if(world.shooterHp[0]<=0)
		 {
          // Clearing wavein[4] and [7] stops updateStageB from driving slot 0; stage 1 never sets
          // these flags, so there it changes nothing.
          wavein[4]=false;  
		  wavein[7]=false;  
 		  spawnSparkAt(world.alloweditem[0]);
		  world.alloweditem[0].setPosition(-100,-100);
		  world.enemySpawned[0]=false;
		  world.bulletTimers[0]=0;
		  score+=50;
         }
		 world.player.setPosition(world.player.getPosX(),world.player.getPosY()+20);
	   }
	   // A charged shot takes 3 per overlapping pass, so a 30-hp shooter needs ten such passes.
	   if(shooting) {
		  if(world.weapon==1||world.weapon==2||world.weapon==3) {
             if(world.chargeSprite.overlaps(world.alloweditem[0])){
		       world.shooterHp[0]-=3; 
   	           if(world.shooterHp[0]<=0){
		          wavein[4]=false; 
				  wavein[7]=false; 
 				  spawnSparkAt(world.alloweditem[0]);
		          world.alloweditem[0].setPosition(-100,-100);
		          world.enemySpawned[0]=false;
		          world.bulletTimers[0]=0;
		          score+=50;
				}
			}
		  }  
	   }
	}
	if(world.enemySpawned[1])
	{
       if(world.alloweditem[1].collidesWith(world.player,world.player))
	   {
        world.life-=5;
		world.shooterHp[1]-=10;
	    if(world.shooterHp[1]<=0)
		 {
          wavein[5]=false;  
		  wavein[8]=false;
 		  spawnSparkAt(world.alloweditem[1]);
		  world.alloweditem[1].setPosition(-100,-100);
		  world.enemySpawned[1]=false;
		  world.bulletTimers[1]=0;
		  score+=50;
         }
		 world.player.setPosition(world.player.getPosX(),world.player.getPosY()+20);
	   }
	   if(shooting) {
		  if(world.weapon==1||world.weapon==2||world.weapon==3) {
             if(world.chargeSprite.overlaps(world.alloweditem[1])){
		       world.shooterHp[1]-=3; 
   	           if(world.shooterHp[1]<=0){
		          wavein[5]=false; 
				  wavein[8]=false; 
   				  spawnSparkAt(world.alloweditem[1]);
		          world.alloweditem[1].setPosition(-100,-100);
		          world.enemySpawned[1]=false;
		          world.bulletTimers[1]=0;
		          score+=50;
				}
			}
		  }  
	   }
	}
	if(world.enemySpawned[2])
	{
       if(world.alloweditem[2].collidesWith(world.player,world.player))
	   {
        world.life-=5;
		world.shooterHp[2]-=10;
	    if(world.shooterHp[2]<=0)
		 {
          wavein[6]=false;  
		  wavein[9]=false;
 		  spawnSparkAt(world.alloweditem[2]);
		  world.alloweditem[2].setPosition(-100,-100);
		  world.enemySpawned[2]=false;
		  world.bulletTimers[2]=0;
		  score+=50;
         }
		 world.player.setPosition(world.player.getPosX(),world.player.getPosY()+20);
	   }
	   if(shooting) {
		  if(world.weapon==1||world.weapon==2||world.weapon==3) {
             if(world.chargeSprite.overlaps(world.alloweditem[2])){
		       world.shooterHp[2]-=3; 
   	           if(world.shooterHp[2]<=0){
		          wavein[6]=false; 
				  wavein[9]=false; 
				  spawnSparkAt(world.alloweditem[2]);
		          world.alloweditem[2].setPosition(-100,-100);
		          world.enemySpawned[2]=false;
		          world.bulletTimers[2]=0;
		          score+=50;
				}
			}
		  }  
	   }
	}
    // Touching the shielded sprite destroys it, costs 5 life and still scores 10.
    if(world.shielded)
    { 
      if(world.bossEffectSprite.collidesWith(world.player,world.player))
	  {
		spawnSparkAt(world.bossEffectSprite);
        world.bossEffectSprite.setPosition(-100,-100);
		world.shielded=false;
		world.life-=5;
		score+=10;	
      }
    }
  }

   /**
    * Stage 1 spawner. Waves 0 to 3 are four-enemy formations that share action[0..3] and
    * enemy_strength, so each starts only while the other three are off; a row that finds one
    * running is dropped. Waves 4 to 6 bring shooter slots 0 to 2 in from above, and 7 to 10 launch
    * the shielded sprite from a corner.
    */
   private void spawnWave(int wave,int num)
   {
    if(wave==0 && !wavein[1]&&!wavein[2]&&!wavein[3]){
      wavein[0]=true; 
	  for(int i=0;i<num;i++){
        world.birdAlive[i]=true;
        // A column at x 44 stacked above the screen, 22 px apart: i=0 at y -22, i=3 at y -88.
        world.action[i].setPosition(44,i*-22-22);
		world.enemy_strength[i]=6;
	  }
    }
    if(wave==1 && !wavein[0]&&!wavein[2]&&!wavein[3]){
      wavein[1]=true; 
	  for(int i=0;i<num;i++){
        world.enemyAlive[i]=true;
        // The same column mirrored to x W-44.
        world.action[i].setPosition(W-44,i*-22-22);
		world.enemy_strength[i]=6;
	  }
    }    
	if(wave==2 && !wavein[0]&&!wavein[1]&&!wavein[3]){
      wavein[2]=true; 
	  for(int i=0;i<num;i++){
        world.itemCollected[i]=true;
        // A diagonal line off the left edge: i=3 starts at (-66,-32).
        world.action[i].setPosition(i*-22,16-16*i);
		world.enemy_strength[i]=6;
	  }
    } 
	if(wave==3 && !wavein[0]&&!wavein[1]&&!wavein[2]){
      wavein[3]=true; 
	  for(int i=0;i<num;i++){
        world.bulletFired[i]=true;
        // A diagonal line off the right edge: i=3 starts at (W+66,-32).
        world.action[i].setPosition(i*22+W,16-16*i);
		world.enemy_strength[i]=6;
	  }
    }
	if(wave==4){
      // enemyEntering makes updateStageA run the entry path; 30 hit points take ten tile hits.
      enemyEntering[0]=true;
      world.alloweditem[0].setPosition(-28,-32);
      world.enemySpawned[0]=true;
      world.shooterHp[0]=30;
      // Clearing powerUnlocked lets the shooter fire its burst after this entry.
      world.powerUnlocked[0]=false;
    }
	if(wave==5){
      enemyEntering[1]=true;
      world.alloweditem[1].setPosition(72,-32);
      world.enemySpawned[1]=true;
      world.shooterHp[1]=30;
      world.powerUnlocked[1]=false;
    }
	if(wave==6){
      enemyEntering[2]=true;
      world.alloweditem[2].setPosition(184,-32);
      world.enemySpawned[2]=true;
      world.shooterHp[2]=30;
      world.powerUnlocked[2]=false;
    }
	// The aim step is taken once, toward where the player is now, so the sprite then flies a
	// straight line. Wave 7 waits for a running shield to end, while 8 to 10 take it over.
	if(wave==7 && !world.shielded){
	  world.bossEffectSprite.setPosition(-16,0);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
      world.shielded=true;
	  // 4 hit points take two shot hits at 2 each.
	  world.shieldedHp=4;
	}
	if(wave==8){
	  world.bossEffectSprite.setPosition(W,0);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
      world.shielded=true;
	  world.shieldedHp=4;
	}
	if(wave==9){
	  world.bossEffectSprite.setPosition(-16,H);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
      world.shielded=true;
	  world.shieldedHp=4;
	}
	if(wave==10){
	  world.bossEffectSprite.setPosition(W,H);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
      world.shielded=true;
	  world.shieldedHp=4;
	}
  }

   /**
    * Stage 2 spawner. Formations fly horizontally in rows at y 24, 48, 72 and 96, alternately from
    * the right and the left. Shooter waves also set wavein[4..9] because updateStageB drives
    * shooters by those flags, and waves 7 to 9 reuse slots 0 to 2 lower down. Waves 10 to 15 drop
    * the shielded sprite from x 16 to 136, 24 px apart.
    */
   private void spawnWaveAlt(int wave,int num)
   {
    if(wave==0 && !wavein[1]&&!wavein[2]&&!wavein[3]){
      wavein[0]=true; 
	  for(int i=0;i<num;i++){
        world.birdAlive[i]=true;
        // i=3 starts at W+66, 22 px behind i=2.
        world.action[i].setPosition(i*22+W,24);
		world.enemy_strength[i]=6;
	  }
    }
    if(wave==1 && !wavein[0]&&!wavein[2]&&!wavein[3]){
      wavein[1]=true; 
	  for(int i=0;i<num;i++){
        world.enemyAlive[i]=true;
        // From the left: i=0 at x -22, i=3 at x -88.
        world.action[i].setPosition(i*-22-22,48);
		world.enemy_strength[i]=6;
	  }
    }    
	if(wave==2 && !wavein[1]&&!wavein[0]&&!wavein[3]){
      wavein[2]=true; 
	  for(int i=0;i<num;i++){
        world.itemCollected[i]=true;
        world.action[i].setPosition(i*22+W,72);
		world.enemy_strength[i]=6;
	  }
    } 
	if(wave==3 && !wavein[1]&&!wavein[2]&&!wavein[0]){
      wavein[3]=true; 
	  for(int i=0;i<num;i++){
        world.bulletFired[i]=true;
        world.action[i].setPosition(i*-22-22,96);
		world.enemy_strength[i]=6;
	  }
    }
	if(wave==4){
      enemyEntering[0]=true;
      // Slot 0 enters from the left at y 20; wave 7 brings the same slot in at y 60.
      world.alloweditem[0].setPosition(-32,20);
      world.enemySpawned[0]=true;
      world.shooterHp[0]=30;
      world.powerUnlocked[0]=false;
	  wavein[4]=true;
    }
	if(wave==5){
      enemyEntering[1]=true;
      world.alloweditem[1].setPosition(68,-32);
      world.enemySpawned[1]=true;
      world.shooterHp[1]=30;
      world.powerUnlocked[1]=false;
	  wavein[5]=true; 
    }
	if(wave==6){
      enemyEntering[2]=true;
      // Slot 2 starts at the right edge; updateStageB stops it at x 116.
      world.alloweditem[2].setPosition(W,20);
      world.enemySpawned[2]=true;
      world.shooterHp[2]=30;
      world.powerUnlocked[2]=false;
	  wavein[6]=true; 
    }
	if(wave==7){
      enemyEntering[0]=true;
      world.alloweditem[0].setPosition(-32,60);
      world.enemySpawned[0]=true;
      world.shooterHp[0]=30;
      world.powerUnlocked[0]=false;
	  wavein[7]=true;
    }
	if(wave==8){
      enemyEntering[1]=true;
      world.alloweditem[1].setPosition(68,-32);
      world.enemySpawned[1]=true;
      world.shooterHp[1]=30;
      world.powerUnlocked[1]=false;
	  wavein[8]=true; 
    }
	if(wave==9){
      enemyEntering[2]=true;
      world.alloweditem[2].setPosition(W,60);
      world.enemySpawned[2]=true;
      world.shooterHp[2]=30;
      world.powerUnlocked[2]=false;
	  wavein[9]=true;
    }
	if(wave==10){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(16,-16);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
	}
	if(wave==11){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(40,-16);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
	}
	if(wave==12){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(64,-16);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
	}
	if(wave==13){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(88,-16);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
	}
	if(wave==14){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(112,-16);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
	}
	if(wave==15){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(136,-16);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
	}
  }
   /**
    * Stage 3 spawner, called from the tick schedule in updateSpawnScript. Waves 0 and 1 drop
    * shooters at x 32 and 144 with 18 hit points, six tile hits. Waves 2 to 7 place the shielded
    * sprite at three heights on the left edge, two on the right or at the bottom-right corner, and
    * aim it once at the player.
    */
   private void spawnEnemy(int wave)
   {
	if(wave==0){
       world.enemySpawned[0]=true;
       world.alloweditem[0].setPosition(32,-32);
	   world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	   world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
       world.shooterHp[0]=18;
    }
	if(wave==1){
      world.enemySpawned[1]=true;
      world.alloweditem[1].setPosition(144,-32);
	  world.aimStepX[1]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[1]=aimDirectionY(world.bossEffectSprite);
      world.shooterHp[1]=18;
    }
	if(wave==2){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(-16,0);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
    }    
    if(wave==3){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(-16,84);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
    }
	if(wave==4){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(-16,192);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
    }
	if(wave==5){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(W,0);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
    }
	if(wave==6){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(W,84);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
    }
	if(wave==7){
      world.shielded=true;
	  world.bossEffectSprite.setPosition(W,H);
	  world.aimStepX[0]=aimDirectionX(world.bossEffectSprite);
	  world.aimStepY[0]=aimDirectionY(world.bossEffectSprite);
	  world.shieldedHp=4;
    }
  }

  protected final void keyReleased(int keyCode)
  {
    // 53 is the '5' key; some devices name the centre key SELECT. Releasing drops any charge that
    // has not fired yet. If auto-fire was on when the charge began, it returns with fireCooldown
    // 3, which is below every trigger value.
    if((keyCode==53 || getKeyName(keyCode).equals("SELECT")) && active)
	{
			charging=false;
			chargeLevel=0;
		  	if(chargeLevel < 95)
		    {
		      if(chargeWasReady)
		      {
		         attackReady=true;
		         fireCooldown=3;
			  }
			}
	}
    // Game actions RIGHT, LEFT, UP and DOWN (5, 2, 1, 6) or digits 6, 4, 2 and 8 stop movement on
    // release.
    if((keyCode==getKeyCode(5) || keyCode==54) && active){world.moveRight=false;}
    if((keyCode==getKeyCode(2) || keyCode==52) && active){world.moveLeft=false;}
    if((keyCode==getKeyCode(1) || keyCode==50) && active){world.moveUp=false;}
    if((keyCode==getKeyCode(6) || keyCode==56) && active){world.moveDown=false;}
  } 

  /**
   * While the fire key is held, chargeLevel grows by chargeRate each pass, and at 50 the charged
   * shot fires. Weapon 1 at rate 3 fires after 17 passes (51), weapon 2 at rate 1 after 50, weapon
   * 4 at rate 2 after 25.
   */
  private void updateCharge()
  {
    if(charging)
    {
      // Auto-fire is held off while charging; keyPressed saved its previous state in
      // chargeWasReady.
      if(attackReady){attackReady=false;}
      if(chargeLevel >=50){shooting=true;  
		  // -5 plus the rate added below leaves -2 for weapon 1. charging is cleared, so the level
		  // stays there until the key is released.
		  chargeLevel=-5;
		  charging=false;
		if(world.weapon==1){
		   world.chargeSprite.setPosition(world.player.getPosX()+12,world.player.getPosY()+10);
		   // -10 delays the next auto volley: weapon 1 triggers at 7, 17 passes later.
		   if(chargeWasReady) {attackReady=true;fireCooldown=-10;}
		 } 
		if(world.weapon==2){
		   world.chargeSprite.setPosition(world.player.getPosX()+8,world.player.getPosY()+10);
		   if(chargeWasReady) {attackReady=true;fireCooldown=-10;}
		 }
		if(world.weapon==3){ 
           spriteLayer.addSprite(world.chargeSprite);
		   world.chargeSprite.setPosition(world.player.getPosX()+8,world.player.getPosY()+10);
		   if(chargeWasReady) {attackReady=true;fireCooldown=-10;}
		 }
        if(world.weapon==4){
		   spriteLayer.addSprite(world.chargeSprite);
           world.chargeSprite.setPosition(world.player.getPosX(),world.player.getPosY()-2);
		   // chargeStartTick records the tick at firing; updateChargedShot ends weapon 4's effect 10
		   // ticks later.
		   chargeStartTick=tick;
		   if(chargeWasReady) {attackReady=true;fireCooldown=-10;}
		 }	
       }															
      chargeLevel+=chargeRate;
    }
  }

  /**
   * Auto-fire triggers when fireCooldown equals the weapon's value: 7, 9, 10 or 5 for weapons 1 to
   * 4. It resets to 0 and is incremented at the end, giving one volley every 7, 9, 10 or 5 frames.
   * The test is equality, so once the counter passes the trigger it never matches again; every
   * path that enables attackReady therefore also sets fireCooldown, to 3 or -10.
   */
  private void fireShots()
  {
    if(attackReady && world.weapon==1 && fireCooldown==7){
       shotCount++;
       int i=0;
       // Linear scan for the first tile not in flight.
       while(pools.safe[i])
	   {
          i++;
          if(i>10){};
       }
       // Weapon 1 fires one tile from the player's x+12.
       pools.tile[i].setPosition(world.player.getPosX()+12,world.player.getPosY());
       pools.safe[i]=true;
       fireCooldown=0;
    }
    if(attackReady && world.weapon==2 && fireCooldown==9){
       shotCount++;
       int i=0;
       while(pools.safe[i])
	   {
        i++;
        if(i>10){};
       }
       // Weapon 2 takes two free slots and fires them side by side at x+8 and x+16.
       pools.safe[i]=true;
       pools.tile[i].setPosition(world.player.getPosX()+8,world.player.getPosY());
       i++;
       while(pools.safe[i])
	   {
        i++;
        if(i>10){};
       }
       pools.tile[i].setPosition(world.player.getPosX()+16,world.player.getPosY());
       pools.safe[i]=true;
       fireCooldown=0;
    }
    if(attackReady && world.weapon==3 && fireCooldown==10){
       shotCount++;
       int i=0;
       while(pools.safe[i])
	   {
        i++;
        if(i>10){};
       }
       // Weapon 3 fires three tiles from one point with types 1, 2 and 3, which the move loop
       // below drifts left, straight and right by 1 px a pass.
       pools.type[i]=1;
       pools.safe[i]=true;
       pools.tile[i].setPosition(world.player.getPosX()+12,world.player.getPosY());
       i++;
       while(pools.safe[i])
	   {
        i++;
        if(i>10){};
       }
       pools.type[i]=2;
       pools.safe[i]=true;
       pools.tile[i].setPosition(world.player.getPosX()+12,world.player.getPosY());
       i++;
       while(pools.safe[i])
	   {
        i++;
        if(i>10){};
       }
       pools.type[i]=3;
        pools.safe[i]=true;
       pools.tile[i].setPosition(world.player.getPosX()+12,world.player.getPosY());
       pools.safe[i]=true;
       fireCooldown=0;
    }
    if(attackReady && world.weapon==4 && fireCooldown==5){
       shotCount++;
       int i=0;
       while(pools.safe[i])
	   {
        i++;
        if(i>10){};
       }
       pools.tile[i].setPosition(world.player.getPosX()+12,world.player.getPosY());
       pools.safe[i]=true;
       fireCooldown=0;
    }
    // Every live tile climbs 5 px a pass and is hit-tested right after moving. Weapons 1, 2 and 4
    // never set a type, so they rely on each freed slot being reset to 2 here.
    for(int shot=0;shot<pools.tile.length;shot++){
       if(pools.safe[shot]){
         if(pools.type[shot]==1){
           pools.tile[shot].moveBy(-1,-5);
         }
         if(pools.type[shot]==2){
           pools.tile[shot].moveBy(0,-5);
         }
         if(pools.type[shot]==3){
           pools.tile[shot].moveBy(1,-5);
         }
         // checkHits may already have freed and parked this tile. The y test below then sees it at
         // (-100,100) and leaves it alone, so the straight type is restored here.
         checkHits(shot);
         if(!pools.safe[shot]){pools.type[shot]=2;}
         // A tile that leaves past y -20 without hitting is freed.
         if(pools.tile[shot].getPosY()<-20){
           pools.tile[shot].setPosition(-100,100);
           pools.safe[shot]=false; 
           pools.type[shot]=2;
         }
      }
    }
    // Incremented on every pass, whether or not auto-fire is on.
    fireCooldown++;
  }

   /**
    * Stage 3 tracks four aimed shots with powerUnlocked[0..3] but has only two key sprites: flags
    * 0 and 2 move key[0], and flags 1 and 3 move key[1]. Each shot moves by its stored target and
    * move steps, costs 5 life on contact and is freed off screen.
    */
   private void updateEnemyShots() {
      if(stage==3){
        if(world.powerUnlocked[0]){
          pools.key[0].moveBy(pools.target[0],pools.move[0]);
          if(pools.key[0].collidesWith(world.player,world.player)) {
            world.powerUnlocked[0]=false;
            pools.key[0].setPosition(-20,-20);
            world.life-=5; 
            pools.target[0]=0; 
			pools.move[0]=0; 
          }
          if(isOffScreen(pools.key[0])) {
            world.powerUnlocked[0]=false;
            pools.key[0].setPosition(-20,-20);
            pools.target[0]=0;
            pools.move[0]=0;
          }
        }
        if(world.powerUnlocked[1]){
          pools.key[1].moveBy(pools.target[1],pools.move[1]);
          if(pools.key[1].collidesWith(world.player,world.player)) {
            world.powerUnlocked[1]=false;
            pools.key[1].setPosition(-20,-20);
            world.life-=5; 
            pools.target[1]=0; 
			pools.move[1]=0; 
          }
          if(isOffScreen(pools.key[1])) {
            world.powerUnlocked[1]=false;
            pools.key[1].setPosition(-20,-20);
            pools.target[1]=0;
            pools.move[1]=0;
          }
        }
        if(world.powerUnlocked[2]){
          pools.key[0].moveBy(pools.target[2],pools.move[2]);
          if(pools.key[0].collidesWith(world.player,world.player)) {
            world.powerUnlocked[2]=false;
            pools.key[0].setPosition(-20,-20);
            world.life-=5; 
            pools.target[2]=0; 
			pools.move[2]=0; 
          }
          if(isOffScreen(pools.key[0])) {
            world.powerUnlocked[2]=false;
            pools.key[0].setPosition(-20,-20);
            pools.target[2]=0;
            pools.move[2]=0;
          }
        }
        if(world.powerUnlocked[3]){
          pools.key[1].moveBy(pools.target[3],pools.move[3]);
          if(pools.key[1].collidesWith(world.player,world.player)) {
            world.powerUnlocked[3]=false;
            pools.key[1].setPosition(-20,-20);
            world.life-=5; 
            pools.target[3]=0; 
			pools.move[3]=0; 
          }
          if(isOffScreen(pools.key[1])) {
            world.powerUnlocked[3]=false;
            pools.key[1].setPosition(-20,-20);
            pools.target[3]=0;
            pools.move[3]=0;
          }
        }
      }
	  // In stages 1 and 2, powerUnlocked[k] marks shooter k's burst. The eight way sprites are
	  // shared, and shooter k's copy of each is tracked in unlocked[i+8k]. A shot is freed when
	  // weapon 4's charged sprite overlaps it, on contact (5 life) or off screen; otherwise it
	  // moves one step.
	  if(stage==1||stage==2){
        if(world.powerUnlocked[0])
		{
          for(int i=0;i<8;i++)
		  {
		    if(pools.way[i].overlaps(world.chargeSprite) && world.weapon==4 && pools.unlocked[i])
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i]=false;
			}
			if(pools.way[i].collidesWith(world.player,world.player) && pools.unlocked[i])
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i]=false;
              world.life-=5;
			}
			if(isOffScreen(pools.way[i]) && pools.unlocked[i]) 
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i]=false;
			}	
            if(pools.unlocked[i])
		    {			
             // Directions go clockwise from straight up: 5 px on the axes and (4,4) on the
             // diagonals.
             switch(i)
             {
               case 0:pools.way[0].moveBy(0,-5);break;
               case 1:pools.way[1].moveBy(4,-4);break;
               case 2:pools.way[2].moveBy(5,0);break;
               case 3:pools.way[3].moveBy(4,4);break;
               case 4:pools.way[4].moveBy(0,5);break;
               case 5:pools.way[5].moveBy(-4,4);break;
               case 6:pools.way[6].moveBy(-5,0);break;
               case 7:pools.way[7].moveBy(-4,-4);break;
             } 
			}
		  } 
		}
	    if(world.powerUnlocked[1])
		{
          for(int i=0;i<8;i++)
		  {
		    if(pools.way[i].overlaps(world.chargeSprite) && world.weapon==4 && pools.unlocked[i+8])
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i+8]=false;
			}
			if(pools.way[i].collidesWith(world.player,world.player) && pools.unlocked[i+8])
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i+8]=false;
              world.life-=5;
			}
			if(isOffScreen(pools.way[i]) && pools.unlocked[i+8]) 
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i+8]=false;
			}	
            if(pools.unlocked[i+8])
		    {			
             switch(i)
             {
               case 0:pools.way[0].moveBy(0,-5);break;
               case 1:pools.way[1].moveBy(4,-4);break;
               case 2:pools.way[2].moveBy(5,0);break;
               case 3:pools.way[3].moveBy(4,4);break;
               case 4:pools.way[4].moveBy(0,5);break;
               case 5:pools.way[5].moveBy(-4,4);break;
               case 6:pools.way[6].moveBy(-5,0);break;
               case 7:pools.way[7].moveBy(-4,-4);break;
             } 
			}
		  }
		}
		if(world.powerUnlocked[2])
	   {
          for(int i=0;i<8;i++)
		  {
		    if(pools.way[i].overlaps(world.chargeSprite) && world.weapon==4 && pools.unlocked[i+16])
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i+16]=false;
			}
			if(pools.way[i].collidesWith(world.player,world.player) && pools.unlocked[i+16])
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i+16]=false;
              world.life-=5;
			}
			if(isOffScreen(pools.way[i]) && pools.unlocked[i+16]) 
			{
              pools.way[i].setPosition(-20,-20);
			  pools.unlocked[i+16]=false;
			}	
            if(pools.unlocked[i+16])
		    {			
             switch(i)
             {
               case 0:pools.way[0].moveBy(0,-5);break;
               case 1:pools.way[1].moveBy(4,-4);break;
               case 2:pools.way[2].moveBy(5,0);break;
               case 3:pools.way[3].moveBy(4,4);break;
               case 4:pools.way[4].moveBy(0,5);break;
               case 5:pools.way[5].moveBy(-4,4);break;
               case 6:pools.way[6].moveBy(-5,0);break;
               case 7:pools.way[7].moveBy(-4,-4);break;
             }
			}
		  }
		}
	  }
	  // Aimed shots from wave enemies. key[i] moves by its aim step each frame. It is freed past
	  // H-16, where the bottom HUD strip starts, on contact, which costs 5 life, or when weapon
	  // 4's charged sprite erases it.
	  for(int i=0;i<4;i++)
	  {
		if(pools.used[i])
	    { 
	      if(pools.key[i].overlaps(world.chargeSprite)&& world.weapon==4 && pools.used[i])
          {
            pools.key[i].setPosition(-20,-20);
            pools.used[i]=false;
          } 
          if(pools.key[i].getPosY()>H-16)
          { 
            pools.key[i].setPosition(-20,-20);
            pools.used[i]=false; 
            pools.target[i]=0;
            pools.move[i]=0; 
          }
          if(pools.key[i].collidesWith(world.player,world.player))
          {
            pools.key[i].setPosition(-20,-20);
            pools.used[i]=false; 
            world.life-=5; 
          }
        }
	    if(pools.used[i])
        {  
		  pools.key[i].moveBy(pools.target[i],pools.move[i]); 
		}
	}
  }

  protected final void keyPressed(int keyCode)
  {
    // 35 is KEY_POUND and toggles auto-fire. Turning it on sets 3, below every fire trigger.
    if(keyCode==35 && active && !playerEntering){attackReady=!attackReady; if(attackReady)fireCooldown=3;} //AutoShoot
    // 53 is the '5' key and -5 an extra fire code. In play this key starts a charge and remembers
    // whether auto-fire was on; the return keeps it from reaching the movement checks.
    if(keyCode==53 || keyCode==-5)
	{
		if(active && !playerEntering)
        { 
	      chargeWasReady=attackReady;
          charging=true;
          return;
		}
		else if(pauseMenu)
        {
          // In the pause menu the same key confirms menuIndex: 0 resumes, 1 opens help, 2 toggles
          // music and resumes, 3 returns to the main menu, 4 exits.
          switch(menuIndex)
          {
            case 0:
			  // Resuming sets active again, so run leaves its spin loop and restarts the game
			  // loop; every resume path also sets countdownTask.running back.
			  running=true;
              active=true;
              countdownTask.running=true;
              pauseMenu=false;
	          menuShown=false;
			return;
			case 1:
              pauseMenu=false;
              menuShown=true; return;
            case 2:
              MainMidlet.soundOn = !MainMidlet.soundOn;
              if(MainMidlet.soundOn){try{sound.play(0,-1);}catch(Exception e1){}}else{sound.stop();}
              running=true;
			  active=true;
              countdownTask.running=true;
              pauseMenu=false;
	          menuShown=false;
              return;
            case 3:
			  if(MainMidlet.soundOn){sound.stop();}
              // Leaving for the main menu also clears running, so run returns and the thread ends.
              running=false;
              active=false;
              timer.cancel();
              pauseMenu=false;
	          menuShown=false;
              midlet.showMenu(); return;
            case 4:
			  if(MainMidlet.soundOn){sound.stop();}
              midlet.notifyDestroyed(); break;
          }
          return;
        }
		else if(menuShown){running=true;active=true;countdownTask.running=true;pauseMenu=false;menuShown=false;return;}
	}
    // Movement keys set the world's move flags only during play and after the entrance.
    if((keyCode==getKeyCode(5) || keyCode==54) && active && !playerEntering){world.moveRight=true;}
    if((keyCode==getKeyCode(2) || keyCode==52) && active && !playerEntering){world.moveLeft=true;}
    if(keyCode==getKeyCode(1) || keyCode==50)
	{ if(active && !playerEntering){world.moveUp=true;}
      // Up moves the menu selection up and wraps from 0 to 4; down does the reverse.
      if(pauseMenu){menuIndex=(menuIndex > 0)?menuIndex-1:4;}
	}
    if(keyCode==getKeyCode(6) || keyCode==56)
	{if(active && !playerEntering){world.moveDown=true;}
	 if(pauseMenu){menuIndex=(menuIndex < 4)?menuIndex+1:0;}
	}
	// -7 resumes from the menu or the help page at any time.
	if(keyCode==-7){active=true;countdownTask.running=true;pauseMenu=false;menuShown=false;System.out.println("123456789123456789");}
	// -6 opens the pause menu during play and confirms the selection when it is open, with the
	// same choices as the fire key; the help page calls this the left soft key.
	if(keyCode==-6)
	{
    if(pauseMenu){
          switch(menuIndex){
            case 0:running=true;
              active=true;
              countdownTask.running=true;
              pauseMenu=false;
	          menuShown=false; break;
            case 1:
              pauseMenu=false;
              menuShown=true; break;
            case 2:System.out.println("123123");
              MainMidlet.soundOn = !MainMidlet.soundOn;
              if(MainMidlet.soundOn){try{sound.play(0,-1);}catch(Exception e1){}}else{sound.stop();}
              running=true;
			  active=true;
              countdownTask.running=true;
              pauseMenu=false;
	          menuShown=false;
              break;
            case 3:running=false;
              active=false;
              timer.cancel();
              pauseMenu=false;
	          menuShown=false;
			  if(MainMidlet.soundOn){sound.stop();}
              midlet.showMenu(); break;
            case 4:
			  if(MainMidlet.soundOn){sound.stop();}
              midlet.notifyDestroyed(); break;
          }
        }
        else
		{
          // Opening resets the selection to the first item and clears active, which drops run into
          // its spin loop.
          menuIndex=0;
		  active=false;
          countdownTask.running=false;
          pauseMenu =true;
		}
	}
  }

   /**
    * At most two explosions run at once, in slots 0 and 1. If both are busy the loop reads
    * bigBusy[2], so that array needs a third entry, and count<2 then discards the request. The
    * spark is centred on the sprite: a 32-wide spark over a 16-wide sprite at x 100 goes to x 92.
    */
   private void spawnSparkAt(AnimatedSprite sprite)
   {
     int index=0;
     int count=0;
     while(pools.bigBusy[index])
	 {
       index++;
       count++;
       if(index==3){ return;}
     }
     if(count<2){
       pools.big[index].setPosition(sprite.getPosX()-(pools.big[index].getWidth()-sprite.getWidth())/2,sprite.getPosY()-(pools.big[index].getHeight()-sprite.getHeight())/2);
       pools.bigBusy[index]=true; 
     }
   }
   /**
    * Same slot search as spawnSparkAt, but the spark goes at a fixed offset from the sprite's
    * top-left corner; the boss finale uses it.
    */
   private void spawnSparkOffset(AnimatedSprite sprite,int offsetX,int offsetY)
   { 
     int index=0;
     int count=0;
     while(pools.bigBusy[index])
	 {
       index++; 
       count++;
       if(index==3){return;}
     }
       if(count<2) 
       {
          pools.big[index].setPosition(sprite.getPosX()+offsetX,sprite.getPosY()+offsetY);
          pools.bigBusy[index]=true;
       }
   }
   /**
    * A small puff on every tile hit, centred on the sprite and 4 px lower. When both small slots
    * are busy the loop reads smallBusy[2] with count at 2, so the puff is skipped.
    */
   private void spawnPuffAt(AnimatedSprite sprite)
   { 
     int index=0;
     int count=0;
     while (pools.smallBusy[index])
	 {
       index++;
       count++;
       if(index==3){break;}
     }
     if(count<2)
     {
       pools.small[index].setPosition(sprite.getPosX()-(pools.small[index].getWidth()-sprite.getWidth())/2,sprite.getPosY()-(pools.small[index].getHeight()-sprite.getHeight())/2+4);
      pools.smallBusy[index]=true;
     }
   }
   /**
    * A big explosion advances one frame a pass and is freed when it reaches frame 4. The
    * frame-index test keeps a started animation running to its end even if its busy flag was
    * cleared. A small puff runs until its frame index comes back to 0.
    */
   private void updateEffects()
   {
     if(pools.bigBusy[0] || pools.big[0].getFrameIndex()!=0)
     { 
       pools.big[0].nextFrame();
       if(pools.big[0].getFrameIndex()==4)
       {
         pools.bigBusy[0]=false;
         pools.big[0].setFrameIndex(0);
         pools.big[0].setPosition(-100,100);
       }
     }
     if(pools.bigBusy[1] || pools.big[1].getFrameIndex()!=0)
     { 
       pools.big[1].nextFrame();
       if(pools.big[1].getFrameIndex()==4)
       {
         pools.bigBusy[1]=false;
         pools.big[1].setFrameIndex(0);
         pools.big[1].setPosition(-100,100);
       }
     }
     if(pools.smallBusy[0])
     {
       pools.small[0].nextFrame();
       if(pools.small[0].getFrameIndex()==0)
       {
         pools.smallBusy[0]=false;
         pools.small[0].setFrameIndex(0);
         pools.small[0].setPosition(-100,-100);
       }
     }
     if(pools.smallBusy[1])
     {
       pools.small[1].nextFrame();
       if(pools.small[1].getFrameIndex()==0)
       {
         pools.smallBusy[1]=false;
         pools.small[1].setFrameIndex(0);
         pools.small[1].setPosition(-100,-100);
       }
     }
   }
   /**
    * Moves the live charged shot for the current weapon and ends it. Weapons 1 and 3 rise 7 px a
    * pass and end above y -16. Weapon 2 rises 8 px a pass while its frame height grows by 8 up to
    * 160, stretching into a beam; it ends above -160 and its height goes back to 16. Weapon 4
    * stays on the player.
    */
   private void updateChargedShot()
   {
		if(shooting && world.weapon==1)
		{
             world.chargeSprite.moveBy(0,-7);
             if(world.chargeSprite.getPosY()<-16){shooting=false;world.chargeSprite.setPosition(-100,100);}
		}
		if(shooting && world.weapon==2)
		{
			world.chargeSprite.setFrames(world.heartImage,16,stretch);
		     if(stretch< 160) {stretch+=8;}
             world.chargeSprite.moveBy(0,-8);
             if(world.chargeSprite.getPosY()<-160){shooting=false;world.chargeSprite.setPosition(-100,100);stretch=16;world.chargeSprite.setFrames(world.heartImage,16,stretch);}
		}
		if(shooting && world.weapon==3)
		{
             world.chargeSprite.moveBy(0,-7);
             if(world.chargeSprite.getPosY()<-16){shooting=false;world.chargeSprite.setPosition(-100,100);}
		}
		if(shooting && world.weapon==4)
		{
             world.chargeSprite.setPosition(world.player.getPosX(),world.player.getPosY()-2);
             if(chargeStartTick-tick>=10){shooting=false;world.chargeSprite.setPosition(-100,100);}
		}
    }


  /**
   * Lifts the player 3 px a pass from H-32 until y is at most H-80, which takes 16 passes; until
   * then keyPressed ignores movement, fire and the auto-fire toggle.
   */
  private void updateEntrance()
  {
      if(playerEntering)
      {
         world.player.moveBy(0,-3);
         if(world.player.getPosY()<=H-80){playerEntering=false;}
       }
  }

   /**
    * Contacts are resolved first, then the weapon pickup, then the stage's movement, so a pickup
    * dropped by a kill this pass starts falling in the same pass.
    */
   private void updateFrame()
   {
	  checkPlayerHits();
       // A pending pickup that ends below the screen ends the bonus without a reward.
       if(world.bonusPending && world.effectSprite.getPosY()>H){bonusActive=false;world.bonusPending=false;}                
       if(bonusActive)
       {
          // The pickup falls 2 px a pass; touching it switches to bonusType's weapon through
          // selectWeapon.
          world.effectSprite.moveBy(0,2);
          if(world.player.overlaps(world.effectSprite))
          {
		    selectWeapon(bonusType);
            world.effectSprite.setPosition(-100,-100);
            bonusActive=false;
			world.bonusPending=false;
          }
          if(isOffScreen(world.effectSprite))
		  {world.effectSprite.setPosition(-100,-100); bonusActive=false; world.bonusPending=false; bonusType=0;}
       }
       if(stage==1){updateStageA();}
	   if(stage==2){updateStageB();}
       if(stage==3){updateStageC();}  //boss stage
    }

   /**
    * Called from paint, so it runs at the repaint rate. The counter is reset to 0 and then raised
    * back to 1, so after the first call the backdrop sprite moves flyerStep px on every call. Once
    * its y passes W+40 it respawns 40 px above the top at a random x from flyerXs.
    */
   private void updateFlyer()
   {
      if(flyerCounter==1)
      { 
	    assets.backdropSprite.moveBy(0,flyerStep);
        flyerCounter=0;
      }
      if(!assets.backdropPlaced)
      { 
        assets.backdropPlaced=true; 
        // nextInt()%15 lies in -14..14, so abs gives 0..14, a valid index into the 15-entry
        // flyerXs.
        flyerX=flyerXs[Math.abs(rand.nextInt()%15)];
        // nextInt()%3 lies in -2..2, so the step is 3 to 5 px.
        flyerStep=Math.abs(rand.nextInt()%3)+3;
        assets.backdropSprite.setPosition(flyerX,-40);
      }
      if(assets.backdropSprite.getPosY()>W+40){assets.backdropPlaced=false;}
      flyerCounter++;
   }

 /**
  * idx becomes world.weapon, which selects the fire rate, shot pattern and charged attack;
  * chargeRate sets the charge time. Each case cancels any charge and parks the charged sprite so
  * the old attack does not carry over. Any other idx changes nothing.
  */
 private void selectWeapon(int idx)
   {
       if(idx==1)
	   {
		  world.chargeSprite.setPosition(-150,-100);
		  charging=false;
		  shooting=false; 
                  world.player.setFrames(world.birdFlyFrames,32,32);
                  // Only weapon 1 sets the tile frames; the other weapons keep the tile frames
                  // already set.
                  for(int i=0;i<pools.tile.length;i++)
                  { pools.tile[i].setFrames(pools.gfx,8,8); }
		  world.weapon=1; 
		  world.chargeSprite.setFrames(world.coinImage,9,16); 
		  // Rates 3, 1, 3 and 2 for weapons 1 to 4 reach the firing level of 50 in 17, 50, 17 and
		  // 25 passes.
		  chargeRate=3;
		  bonusType=0;
                  System.gc();
       }
       if(idx==2)
	   {
		  world.chargeSprite.setPosition(-150,-100);
		  charging=false;
		  shooting=false;
                  world.player.setFrames(world.birdDiveFrames,32,32);
		  world.weapon=2;
		  world.chargeSprite.setFrames(world.heartImage,16,16);
		  chargeRate=1;
		  bonusType=0;
                  System.gc();
       }
       if(idx==3)
	   {
		  world.chargeSprite.setPosition(-150,-100);
		  charging=false;
		  shooting=false;
                  world.player.setFrames(world.birdHitFrames,32,32);
                  world.chargeSprite.setFrames(world.bombImage,18,12);
		  world.weapon=3; 
		  chargeRate=3;
		  bonusType=0;
                  System.gc();
       }
       if(idx==4)
	   {
		  world.chargeSprite.setPosition(-150,-100);
		  charging=false;
		  shooting=false;
                  world.player.setFrames(world.birdIdleFrames,32,32);
		  world.weapon=4;
		  world.chargeSprite.setFrames(world.gemImage,32,32); 
		  chargeRate=2;
		  bonusType=0;
                  System.gc();
       }
    }
    /**
     * Stops both loops and the countdown, saves the score if it is a record and lets the midlet
     * show the game-over screen. The rest of the current pass still runs after this.
     */
    private void checkGameOver()
    {
     if(world.life<=0)
	  {
		// sound.stop runs here whatever the music switch says.
		sound.stop();
        running=false;
        active=false;
        timer.cancel();
        pauseMenu=false;
        System.gc();
		recordScore();
		if(MainMidlet.soundOn){sound.stop();}
        midlet.showGameOver();
	  }
    }

   /**
    * Returns the x step per pass that sends a shot from sprite toward the player. Within 20 px of
    * the same row it is ±5; otherwise, within 20 px of the same column, it is 0. Beyond that,
    * theta is ten times the larger-to-smaller ratio: a mainly horizontal line gives ±4 at theta 30
    * or more and ±3 below, and a mainly vertical one gives ±1 or ±2, with the sign of lx.
    */
   private int aimDirectionX(AnimatedSprite sprite)
    {
  int ratios=0;
  int lx=world.player.getPosX()-sprite.getPosX();
  int ly=world.player.getPosY()-sprite.getPosY();
  // Zero differences become 1, so the divisions below never divide by zero.
  if (lx==0) {lx=1;}
  if(ly==0) {ly=1;}
  if(Math.abs(ly)<=20){if(lx>0){ ratios=5;}else{ratios=- 5;}return ratios;}
  if(Math.abs(lx)<=20){return 0;}
  if (Math.abs(lx)>=Math.abs(ly))
  {
    int theta=0;
    // Example: player 100 px right and 40 px below gives theta 1000/40 = 25, so 3; aimDirectionY
    // gives 2 for the same pair, a (3,2) step.
    theta=Math.abs(lx*10/ly);
    if(lx>0&&ly>0) {
      if (theta>=30){ratios=4;} else if (15<theta||theta<=30)
      { ratios=3;}  else if (theta>=10&&theta<=15)
      {ratios=3;}
    }
    if(lx>0&&ly<0){ 
      if (theta>=30){ratios=4;}else if (15<theta||theta<=30)
      {ratios=3;}else if (theta>=10&&theta<=15)
	  {ratios=3;}
    }
    if(lx<0&&ly>0){ 
      if (theta>=30){ratios=-4;}else if (15<theta||theta<=30)
      {ratios=-3;}else if (theta>=10&&theta<=15)
      {ratios=-3;}
    }
    if(lx<0&&ly<0){ 
      if (theta>=30){ratios=-4;}else if (15<theta||theta<=30)
      {ratios=-3;}else if (theta>=10&&theta<=15)
      {ratios=-3;}
    }
  } else{
    int theta=0;
    theta=Math.abs(ly*10/lx);
    if(lx>0&&ly>0){ 
      if (theta>=30){ratios=1;}else if (15<theta||theta<=30)
      {ratios=2;}else if (theta>=10&&theta<=15)
	  {ratios=3;}
    }
    if(lx>0&&ly<0){
      if (theta>=30){ratios=1;}else if (15<theta||theta<=30)
      {ratios=2;}else if (theta>=10&&theta<=15)
      {ratios=-3;} 
    }
    if(lx<0&&ly>0){ 
      if (theta>=30){ratios=-1;}else if (15<theta||theta<=30)
      {ratios=-2;}else if (theta>=10&&theta<=15)
      {ratios=3;}
    }
    if(lx<0&&ly<0){
      if (theta>=30){ratios=-1;}else if (15<theta||theta<=30)
      {ratios=-2;}else if (theta>=10&&theta<=15)
      {ratios=-3;}
    } 
  }
  return ratios;
    }
 /**
  * The y counterpart. Within 20 px of the same column it is ±5 with the sign of ly. Otherwise a
  * mainly horizontal line gives ±1 at theta 30 or more and ±2 below, and a mainly vertical one
  * gives ±4 or ±3. If the player is within 20 px on both axes, x and y are both ±5, a diagonal
  * step.
  */
 private int aimDirectionY(AnimatedSprite sprite)
   {
     int ratios=0;
     int lx=world.player.getPosX()-sprite.getPosX();
     int ly=world.player.getPosY()-sprite.getPosY();
     if(Math.abs(lx)<=20){if(ly>0){ratios=5;}else{ratios=-5;} return ratios;}
     if(Math.abs(lx)<=20){return 0;}
     if(Math.abs(lx)>=Math.abs(ly))
     {
       int theta=0;
       // A zero ly counts as 1, so a shot level with the player gets (±5, 1) and drifts slightly
       // downward.
       if(ly==0){ly=1;}
       theta=Math.abs(lx*10/ly);
       if(lx>0&&ly>0)
	   {
         if (theta>=30){ratios=1;}else if (15<theta||theta<=30)
         {ratios=2;}else if(theta>=10&&theta<=15)
         {ratios=3;}
       }
       if (lx>0&&ly<0)
	   {if (theta>=30){ratios=-1;}else if (15<theta||theta<=30){ratios=-2;}
        else if (theta>=10&&theta<=15){ratios=-3;}
       }
       if(lx<0&&ly>0)
	   {
	     if (theta>=30){ratios=1;}else if (15<theta||theta<=30)
         {ratios=2;}else if(theta>=10&&theta<=15)
         {ratios=3;} 
       }
       if(lx<0&&ly<0)
	   {
	     if (theta>=30){ratios=-1;}else if (15<theta||theta<=30){ratios=-2;}
         else if (theta>=10&&theta<=15){ratios=-3;}
       }
     }else{
       int theta=0;
       if(lx==0){lx=1;}
       theta=Math.abs(ly*10/lx);
       if(lx>0&&ly>0){
	      if(theta>=30){ratios=4;}else if(15<theta||theta<=30)
         {ratios=3;}else if (theta>=10&&theta<=15)
	     {ratios=3;}
       }
      if(lx>0&&ly<0){
         if (theta>=30){ratios=-4;}else if (15<theta||theta<=30)
         {ratios=-3;}else if (theta>=10&&theta<=15)
	     {ratios=3;} 
       }
      if(lx<0&&ly>0){ 
	     if (theta>=30){ratios=4;}else if (15<theta||theta<=30)
         {ratios=3;}else if (theta>=10&&theta<=15)
         {ratios=-3;}
        }
      if(lx<0&&ly<0){ 
         if (theta>=30){ratios=-4;}else if (15<theta||theta<=30)
         {ratios=-3;}else if (theta>=10&&theta<=15)
         {ratios=-3;}
      } 
    }
    return ratios;
  }
  /**
   * bossActive lets run call updateBossFight, and bossIn lets paint's updateBossEntry bring the
   * boss down.
   */
  private void beginBossEntry()
  {
    System.gc();
	bossActive=true;
	System.gc();
	bossIn=true;
  }

  /**
   * Runs from paint. The boss descends 4 px per paint until its y reaches H/2-72, and then the
   * fight starts with tick at 170. Auto-fire is forced on during the descent.
   */
  private void updateBossEntry()
  {
	if(bossIn)
    {
     boss.moveBy(0,4);
	 attackReady=true;
	 if(boss.getPosY()>=H/2-72)
	 {
	   bossIn=false;
	   bossFight=true;
	   attackReady=true; 
	   tick=170;
	 }
	}
  }
  //boss stage.........................................................................................................................updateBossFight
  private void updateBossFight()
   {
	 // Order: the finale check, the eight-way volley, the nine-shot fan, then the fight itself
	 // with damage, movement and new volleys.
	 updateBossFinale();
     if(volleyActive){
      for(int i=0;i<8;i++){
		if(pools.way[i].collidesWith(world.player,world.player)){
		  pools.way[i].setPosition(-20,-20);
		  pools.unlocked[i]=false;
		  world.life-=5;
        }
        if(pools.unlocked[i]){
          // Volley shots are hidden when placed on the boss and shown once they start moving.
          pools.way[i].setVisible(true);
          switch(i){
            case 0:pools.way[0].moveBy(0,-5); break;
            case 1:pools.way[1].moveBy(4,-4); break;
            case 2:pools.way[2].moveBy(5,0); break;
            case 3:pools.way[3].moveBy(4,4);  break;
            case 4:pools.way[4].moveBy(0,5);  break;
            case 5:pools.way[5].moveBy(-4,4);  break;
            case 6:pools.way[6].moveBy(-5,0);  break;
            case 7:pools.way[7].moveBy(-4,-4);  break;
          }
        }
      }
     }
     if(bossFireActive){
       // The fan spreads from (-4,1) through (0,5) to (4,1), nine directions across the lower
       // half.
       for(int i=0;i<9;i++){
         if(isOffScreen(pools.way[8+i]) && pools.unlocked[8+i]){
		   pools.unlocked[8+i]=false;
		 }
		 if(pools.way[8+i].collidesWith(world.player,world.player)){
		   pools.way[8+i].setPosition(-20,-20);
		   pools.unlocked[8+i]=false;
		   world.life-=5; 
		 }
         switch(i){
           case 0:if(pools.unlocked[8])pools.way[8].moveBy(-4,1); break;
           case 1:if(pools.unlocked[9])pools.way[9].moveBy(-4,2);break;
           case 2:if(pools.unlocked[10])pools.way[10].moveBy(-3,3); break;
           case 3:if(pools.unlocked[11])pools.way[11].moveBy(-2,4); break;
           case 4:if(pools.unlocked[12])pools.way[12].moveBy(0,5); break;
           case 5:if(pools.unlocked[13])pools.way[13].moveBy(2,4);  break;
           case 6:if(pools.unlocked[14])pools.way[14].moveBy(3,3);  break;
           case 7:if(pools.unlocked[15])pools.way[15].moveBy(4,2);   break;
           case 8:if(pools.unlocked[16])pools.way[16].moveBy(4,1); break; 
         }
       }
     }  
     if(bossFight){ 
        // At zero health the fight stops and the score is saved; bossDefeated then drives
        // updateBossFinale on later passes.
        if(bossHealth<=0){
          bossDefeated=true;
          bossFight=false;
          timer.cancel();
          pauseMenu=false;
          System.gc();
          recordScore();
        }
        // The charged shot drains 1 per overlapping pass and each tile 2, so 250 health is 125
        // tile hits.
        if(shooting && world.chargeSprite.overlaps(boss)){bossHealth--;} 
        for(int i=0;i<pools.tile.length;i++){
        if(pools.safe[i]) if(pools.tile[i].overlaps(boss)){
                        pools.safe[i]=false; 
                        pools.tile[i].setPosition(-20,-20);  
                        bossHealth-=2;
		  } 
		}
        boss.collidesWith(world.player,world.player);
        // The boss bounces between x 0 and W-48 at 3 px a pass and stops when its x equals W/2-24
        // exactly, the centre for its 48-px width.
        if(boss.getPosX()+48>=W)bossDirX=-3;if(boss.getPosX()<=0)bossDirX=3; 
        boss.moveBy(bossDirX,bossDirY);
		if(boss.getPosX()==W/2-24)bossDirX=0;
        // When tick%4 is 1, all eight volley shots are re-armed at the boss's muzzle, (22,36) from
        // its corner.
        if(tick%4==1)
        {
          for(int i=0;i<8;i++){
            pools.way[i].setPosition(boss.getPosX()+22,boss.getPosY()+36);
			pools.way[i].setVisible(false);
            pools.unlocked[i]=true;
          }
          volleyActive=true;
         }
		 // While stopped, the boss fires one fan shot per pass in slot order and resumes after the
		 // ninth. nextInt()%2 is 0 for even values and ±1 for odd ones, so each direction comes up
		 // about half the time.
		 if(bossDirX==0){
         bossFireActive=true;
         pools.way[8+bossShotCount].setPosition(boss.getPosX()+22,boss.getPosY()+36);
         pools.unlocked[8+bossShotCount]=true;
         bossShotCount++;
         if(bossShotCount==9){
         bossShotCount=0;
         if(rand.nextInt()%2==0){bossDirX=-3;}else{bossDirX=3;}
            }
         }
      }
    }

    /**
     * Plays nine explosions 6 frames apart, cycling three offsets, then ends the stage through
     * showEnding, 54 frames after the first.
     */
    private void updateBossFinale() {
       if(bossDefeated){
        // finaleDelay starts at 6, so the first explosion comes on the first pass after the
        // defeat.
        if(finaleDelay==6){
         if(finaleCount==9){
            running=false;
            active=false;
            timer.cancel();
            pauseMenu=false;
	        bossDefeated=false;
            System.gc(); 
			recordScore();
			boss.setPosition(-200,-200);
			if(MainMidlet.soundOn){sound.stop();}
			midlet.showEnding();
			return;
          }
         if(finaleCount%3==0)spawnSparkOffset(boss,-2,4);
         if(finaleCount%3==1)spawnSparkOffset(boss,16,4);
         if(finaleCount%3==2)spawnSparkOffset(boss,6,14);
	     finaleDelay=0;
         finaleCount++;
        }
        finaleDelay++;
       }
    }

  /**
   * Opens a new store on each call. An empty store is initialised first; the score is then saved
   * only when it beats the stored one, and the store is closed on every path.
   */
  private void recordScore(){
    HighScoreStore storage=new HighScoreStore();
	storage.open();
    if(storage.getRecordCount()<=0)
    {
      storage.initRecord();
    }
      if(storage.loadScore()<score)
	    storage.saveScore(score);
      storage.close();
  }


   /**
    * Every valid menuIndex draws the same box, where drawMenuBox highlights the current item; an
    * index outside 0 to 4 draws nothing.
    */
   private void drawMenuLayer(Graphics g)
   {
      switch(menuIndex)
	 {
        case 0:drawMenuBox(g); break;
        case 1:drawMenuBox(g); break;
        case 2:drawMenuBox(g);	break;
        case 3:drawMenuBox(g); break;
        case 4:drawMenuBox(g); break;
      }
   }
   /**
    * An 85 by 130 box just left of centre. Items start at y 57 and are 21 px apart, the selected
    * one in white and the rest in grey.
    */
   private void drawMenuBox(Graphics g)
   {
      g.setColor(78,219,254);
      g.fillRoundRect(W/2-40,47,85,130,20,20);
      g.setColor(128,128,128);
      g.drawRoundRect(W/2-40,47,85,130,20,20);
       for(int i=0;i<5;i++)
	   {
         if(i==menuIndex)g.setColor(255,255,255); else g.setColor(100,100,100);
          g.drawString(menuItems[i],W/2-28,57+(i*21),0);
       }
   }
   /**
    * On the help page the whole screen is covered with the controls for the menu and for play, one
    * line every 18 px.
    */
   private void drawHelpText(Graphics g)
   {
      if(menuShown)
      {
	    g.setColor(105,154,219);
		g.fillRect(0,0,getWidth(),getHeight());
	    g.setColor(124,20,78);
        g.drawString("选择菜单时:",5,0,0);
        g.drawString("8 2 4 6或↑ ↓ ← →",10,18,0);
        g.drawString("控制选项移动，",10,36,0);
		g.drawString("5或左软键为确定",10,54,0);
        g.drawString("游戏进行时:",5,72,0);
        g.drawString("8 2 4 6或↑ ↓ ← → ",10,90,0);
		g.drawString("控制方向，",10,108,0);
		g.drawString("长按5为畜力攻击",10,126,0);
        g.drawString("#为自动攻击开关",10,144,0);
        g.drawString("左软键弹出菜单",10,162,0);
      }
   }
   /**
    * True only once the sprite is wholly outside: a 16-wide sprite at x -16 has its right edge at
    * 0 and still counts as on screen, while at x -17 it is off.
    */
   private boolean isOffScreen(AnimatedSprite sprite) {
       if((sprite.getPosX()+sprite.getWidth())<0 || sprite.getPosY()+sprite.getHeight()<0 || sprite.getPosX()>W || sprite.getPosY()>H){
         return true;  
       }else{
         return false; 
       }
   }


   /**
    * Stage 1 movement. Formations 0 and 1 fall 2 px a pass, 2 moves by (2,1) and 3 by (-2,1), each
    * advancing a frame a pass. Each enemy fires one aimed shot from key[i] when it crosses a fixed
    * line, if its previous shot has been freed.
    */
   private void updateStageA()
    {
     if(wavein[0]){
        for(int i=0;i<4;i++){
         if(world.birdAlive[i]){world.action[i].moveBy(0,2); world.action[i].nextFrame(); }
         // Start heights are even and the step is 2, so y hits 30 exactly: i=1 starts at -44 and
         // fires after 37 passes.
         if(world.birdAlive[i] && world.action[i].getPosY()==30){ 
          if(!pools.used[i]){
            pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16); 
            pools.target[i]=aimDirectionX(world.action[i]);
            pools.move[i]=aimDirectionY(world.action[i]);
            pools.used[i]=true;
          }
	     }
       }
     }
     if(wavein[1]){
        for(int i=0;i<4;i++){
         if(world.enemyAlive[i]) {world.action[i].moveBy(0,2); world.action[i].nextFrame(); }
         if(world.enemyAlive[i] && world.action[i].getPosY()==30){ 
          if(!pools.used[i]){
           pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16);
           pools.target[i]=aimDirectionX(world.action[i]);
           pools.move[i]=aimDirectionY(world.action[i]);
            pools.used[i]=true;
         }
	    }
	   }
	 }
     if(wavein[2]){
        for(int i=0;i<4;i++){
          if(world.itemCollected[i])
		  {world.action[i].moveBy(2,1); world.action[i].nextFrame(); }
          // Wave 2 starts at x -22i and moves 2 px a pass, so it lands on x 30 exactly; wave 3
          // mirrors this at W-30.
          if(world.itemCollected[i] && world.action[i].getPosX()==30){ 
            if(!pools.used[i]){
              pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16);
              pools.target[i]=aimDirectionX(world.action[i]);
              pools.move[i]=aimDirectionY(world.action[i]);
              pools.used[i]=true;
            }
		  }
	    }
	 }
     if(wavein[3]){
        for(int i=0;i<4;i++){
          if(world.bulletFired[i]) {world.action[i].moveBy(-2,1); world.action[i].nextFrame(); }
          if(world.bulletFired[i] && world.action[i].getPosX()==W-30){
            if(!pools.used[i]){
              pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16);
              pools.target[i]=aimDirectionX(world.action[i]);
              pools.move[i]=aimDirectionY(world.action[i]);
              pools.used[i]=true;
            }
		  }
        }
	 } 
     // Shooters fly to a post: slot 0 by (2,2) from (-28,-32) to x 32 in 30 passes, slot 1 down to
     // y 64 in 48, and slot 2 by (-2,2) to y 28 in 30. On arrival bulletTimers takes the current
     // tick.
     if(world.enemySpawned[0]) {
      if(enemyEntering[0]) {
        world.alloweditem[0].moveBy(2,2);
        if(world.alloweditem[0].getPosX()==32)
		{
		  enemyEntering[0]=false;
          world.bulletTimers[0]=tick;
		}
      }
      // Two ticks after arrival the shooter fires all eight burst shots from (12,20) past its
      // corner; powerUnlocked keeps it to one burst per visit.
      if(!world.powerUnlocked[0] && world.bulletTimers[0]-tick==2){
        world.powerUnlocked[0]=true;
        for(int a=0;a<8;a++) {
          pools.way[a].setPosition(world.alloweditem[0].getPosX()+12,world.alloweditem[0].getPosY()+20);
          pools.unlocked[a]=true;
		}
      }
    }
	if(world.enemySpawned[1]) {
      if(enemyEntering[1]) {
        world.alloweditem[1].moveBy(0,2);
        if(world.alloweditem[1].getPosY()==64)
		{
		  enemyEntering[1]=false;
          world.bulletTimers[1]=tick;
        }
      }
      if(!world.powerUnlocked[1] && world.bulletTimers[1]-tick==2){
        world.powerUnlocked[1]=true;
        for(int a=0;a<8;a++) {
          pools.way[a].setPosition(world.alloweditem[1].getPosX()+12,world.alloweditem[1].getPosY()+20);
          pools.unlocked[a+8]=true;
		}
      }
	}
	if(world.enemySpawned[2]) {
      if(enemyEntering[2]) {
        world.alloweditem[2].moveBy(-2,2);
        if(world.alloweditem[2].getPosY()==28)
            {
				enemyEntering[2]=false;
                world.bulletTimers[2]=tick;
            }
      }
      if(!world.powerUnlocked[2] && world.bulletTimers[2]-tick==2){
        world.powerUnlocked[2]=true;
        for(int a=0;a<8;a++) {
          pools.way[a].setPosition(world.alloweditem[2].getPosX()+12,world.alloweditem[2].getPosY()+20);
          pools.unlocked[a+16]=true;
		}
      }
    } 
    // The shielded sprite flies on the aim step fixed at spawn.
    if(world.shielded)
    {
     world.bossEffectSprite.moveBy(world.aimStepX[0],world.aimStepY[0]);
     world.bossEffectSprite.nextFrame();  
    }
  }
   /**
    * Stage 2 movement: rows 0 and 2 move left and rows 1 and 3 move right, 2 px a pass. Each enemy
    * fires its aimed shot when x equals W-30 for leftward rows or 30 for rightward ones, if key[i]
    * is free.
    */
   private void updateStageB()
   {
   if(wavein[0]){
      for(int i=0;i<4;i++){
        if(world.birdAlive[i])
		{world.action[i].moveBy(-2,0);world.action[i].nextFrame(); }
          if(world.action[i].getPosX()==W-30){ 
           if(!pools.used[i]) {
            pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16);
            pools.target[i]=aimDirectionX(world.action[i]);
            pools.move[i]=aimDirectionY(world.action[i]);
            pools.used[i]=true;
       }
       }
     }
   }
   if(wavein[1]){
      for(int i=0;i<4;i++){
        if(world.enemyAlive[i])
		{world.action[i].moveBy(2,0);world.action[i].nextFrame(); }
        // Row 1 starts at x -22-22i, an even distance from 30, so each enemy lands on 30 exactly.
        if(world.action[i].getPosX()==30 && !pools.used[i]) {
          pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16);
          pools.target[i]=aimDirectionX(world.action[i]);
          pools.move[i]=aimDirectionY(world.action[i]);
          pools.used[i]=true;
        }
      }
    }
    if(wavein[2])
	{
      for(int i=0;i<4;i++)
	  {
        if(world.itemCollected[i])
		{world.action[i].moveBy(-2,0);world.action[i].nextFrame(); }
           if(world.action[i].getPosX()==W-30 && !pools.used[i]) {
            pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16);
            pools.target[i]=aimDirectionX(world.action[i]);
            pools.move[i]=aimDirectionY(world.action[i]);
            pools.used[i]=true;
         }
       }
    }
    if(wavein[3])
	{
      for(int i=0;i<4;i++)
	  {
        if(world.bulletFired[i])
		{world.action[i].moveBy(2,0);world.action[i].nextFrame(); }
        if(world.action[i].getPosX()==30 && !pools.used[i]) {
          pools.key[i].setPosition(world.action[i].getPosX()+4,world.action[i].getPosY()+16);
          pools.target[i]=aimDirectionX(world.action[i]);
          pools.move[i]=aimDirectionY(world.action[i]);
          pools.used[i]=true;
        }
      }
    }
    // Shooter entries keyed by wavein[4..9]: slot 0 slides in from the left to x 20 in 26 passes.
    // Slot 1 drops to y 20 in 26 passes, or to y 60 in 46 for wave 8. Slot 2 slides left from W to
    // x 116, which takes 30 passes when W is 176.
    if(wavein[4]){ 
      if(enemyEntering[0])
	  {
        world.alloweditem[0].moveBy(2,0); 
        if(world.alloweditem[0].getPosX()==20)
		{enemyEntering[0]=false;   
         world.bulletTimers[0]=tick;
       }
      }
      // The burst rule matches stage 1: two ticks after arrival, once per visit.
      if(!world.powerUnlocked[0] && world.bulletTimers[0]-tick==2)
	  {
        world.powerUnlocked[0]=true;
		for(int a=0;a<8;a++)
		{
          pools.way[a].setPosition(world.alloweditem[0].getPosX()+12,world.alloweditem[0].getPosY()+20);
          pools.unlocked[a]=true;
		}
      }
     }
    if(wavein[5]){
      if(enemyEntering[1])
	  {
        world.alloweditem[1].moveBy(0,2); 
        if(world.alloweditem[1].getPosY()==20)
		{
		  enemyEntering[1]=false;
          world.bulletTimers[1]=tick;
        }
      } 
      if(!world.powerUnlocked[1] && world.bulletTimers[1]-tick==2)
	  {
        world.powerUnlocked[1]=true;
        for(int a=0;a<8;a++) 
		{
          pools.way[a].setPosition(world.alloweditem[1].getPosX()+12,world.alloweditem[1].getPosY()+20);
          pools.unlocked[a+8]=true;
		}
       }
     } 
    if(wavein[6])
	{
      if(enemyEntering[2])
	  {
        world.alloweditem[2].moveBy(-2,0);
        if(world.alloweditem[2].getPosX()==116)
		{
		  enemyEntering[2]=false;
          world.bulletTimers[2]=tick;
        }
      }
      if(!world.powerUnlocked[2] && world.bulletTimers[2]-tick==2)
	  {
        world.powerUnlocked[2]=true;
        for(int a=0;a<8;a++){
          pools.way[a].setPosition(world.alloweditem[2].getPosX()+12,world.alloweditem[2].getPosY()+20);
          pools.unlocked[a+16]=true;
        }
      }
    }
    if(wavein[7])
	{ 
      if(enemyEntering[0]) 
	  {
        world.alloweditem[0].moveBy(2,0);
        if(world.alloweditem[0].getPosX()==20)
		{
		  enemyEntering[0]=false; 
          world.bulletTimers[0]=tick;
        }
      }
      if(!world.powerUnlocked[0] && world.bulletTimers[0]-tick==2)
	  {
        world.powerUnlocked[0]=true;
        for(int a=0;a<8;a++) 
		{
          pools.way[a].setPosition(world.alloweditem[0].getPosX()+12,world.alloweditem[0].getPosY()+20);
          pools.unlocked[a]=true;
        }
      }
    }
    if(wavein[8])
	{
      if(enemyEntering[1])
	  {
        world.alloweditem[1].moveBy(0,2);
        if(world.alloweditem[1].getPosY()==60) 
		{
		  enemyEntering[1]=false;
          world.bulletTimers[1]=tick;
		}
      }
      if(!world.powerUnlocked[1] && world.bulletTimers[1]-tick==2)
	  {
        world.powerUnlocked[1]=true;
        for(int a=0;a<8;a++) 
		{
          pools.way[a].setPosition(world.alloweditem[1].getPosX()+12,world.alloweditem[1].getPosY()+20);
          pools.unlocked[a+8]=true;
        }
      }
    }
    if(wavein[9])
	{ 
      if(enemyEntering[2])
	  {
        world.alloweditem[2].moveBy(-2,0);
        if(world.alloweditem[2].getPosX()==116)
		{
		  enemyEntering[2]=false;
          world.bulletTimers[2]=tick;
		}
      }
      if(!world.powerUnlocked[2] && world.bulletTimers[2]-tick==2)
	  {
        world.powerUnlocked[2]=true;
        for(int a=0;a<8;a++)
		{
          pools.way[a].setPosition(world.alloweditem[2].getPosX()+12,world.alloweditem[2].getPosY()+20);
          pools.unlocked[a+16]=true;
        }
      }
    }
    if(world.shielded)
	{
      world.bossEffectSprite.moveBy(world.aimStepX[0],world.aimStepY[0]);
      world.bossEffectSprite.nextFrame();
    }
  }
   /**
    * Stage 3 shooters fall 3 px a pass from y -32 and each fires twice: at y 22 after 18 passes
    * and at y 94 after 42. Shooter 0 uses flags 0 and 1 and shooter 1 uses flags 2 and 3, each
    * shot aimed from the shooter's position at that moment.
    */
   private void updateStageC()
   {
    if(world.enemySpawned[0])
	{
      world.alloweditem[0].moveBy(0,3);
      world.alloweditem[0].nextFrame();
      if(world.alloweditem[0].getPosY()==22) 
	  {
        world.powerUnlocked[0]=true;
        pools.key[0].setPosition(36,world.alloweditem[0].getPosY()+28);
        pools.target[0]=aimDirectionX(world.alloweditem[0]);
        pools.move[0]=aimDirectionY(world.alloweditem[0]);
      }
      if(world.alloweditem[0].getPosY()==94) 
	  {
        world.powerUnlocked[1]=true;
        pools.key[1].setPosition(36,world.alloweditem[0].getPosY()+28);
        pools.target[1]=aimDirectionX(world.alloweditem[0]);
        pools.move[1]=aimDirectionY(world.alloweditem[0]);
      }
      if(world.alloweditem[0].getPosY()>H)
	  {
        world.enemySpawned[0]=false;
      } 
    }
    if(world.enemySpawned[1])
	{
      world.alloweditem[1].moveBy(0,3);
      world.alloweditem[1].nextFrame();
      if(world.alloweditem[1].getPosY()==22) 
	  {
        world.powerUnlocked[2]=true;
        pools.key[0].setPosition(158,world.alloweditem[1].getPosY()+28);
        pools.target[2]=aimDirectionX(world.alloweditem[1]);
        pools.move[2]=aimDirectionY(world.alloweditem[1]);
      }
      if(world.alloweditem[1].getPosY()==94)
	  {
        world.powerUnlocked[3]=true;
        pools.key[1].setPosition(158,world.alloweditem[1].getPosY()+28);
        pools.target[3]=aimDirectionX(world.alloweditem[1]);
        pools.move[3]=aimDirectionY(world.alloweditem[1]);
      }
      if(world.alloweditem[1].getPosY()>H)
	  {
        world.enemySpawned[1]=false;
      } 
    }
	// A shielded sprite that flies off screen frees the next spawn through spawnReady.
	if(world.shielded)
    {
      world.bossEffectSprite.moveBy(world.aimStepX[0],world.aimStepY[0]);
      world.bossEffectSprite.nextFrame();
      if(isOffScreen(world.bossEffectSprite))
	  {
        world.shielded=false;
        spawnReady=true;
      } 
    }
  }

   /**
    * Stops the loop and the timer, then gives the midlet the next stage with the current weapon,
    * life and score, the same values startGame takes.
    */
   private void advanceStage()
  {
    System.gc();
    if(stage<=3)
	{
      timer.cancel();
      running=false;
      active=false;
      pauseMenu=false;
      stage++;
	  if(MainMidlet.soundOn){sound.stop();}
      midlet.showVictory(stage,world.weapon,world.life,score);
    } 
  }
   /**
    * After the stage's last tick the player flies up 5 px a pass with auto-fire off. Once it is
    * above y -32, stageClear is cleared first so advanceStage runs only once.
    */
   private void updateExit()
    {
     if(stageClear)
	 {
      attackReady=false;
      world.player.moveBy(0,-5);
      if(world.player.getPosY()<-32)
	  {
        stageClear=false;
        advanceStage();
       }
     }
    }
	
    /**
     * Draws three copies spaced BACKGROUND_HEIGHT apart. The offset advances 2 px per paint and
     * wraps at 104, which the equality test hits because 104 is even. If mapImage is
     * BACKGROUND_HEIGHT tall, the copies cover y from offset-104 to offset+208, so at least 0
     * to 208.
     */
    private void drawScrollingBackground(Graphics g){
    g.drawImage(assets.mapImage,0,backgroundOffset,0);
    g.drawImage(assets.mapImage,0,backgroundOffset+BACKGROUND_HEIGHT,0);
    g.drawImage(assets.mapImage,0,backgroundOffset-BACKGROUND_HEIGHT,0);
    backgroundOffset=backgroundOffset+2;
    if(backgroundOffset==BACKGROUND_HEIGHT){backgroundOffset=0;}
    if(backgroundScroll==BACKGROUND_HEIGHT){backgroundScroll=0;}
    backgroundScroll++;
  }

  int backgroundScroll=0;
  int backgroundOffset=0;

  /**
   * Height of one background copy in px; the scroll offset wraps at this value.
   */
  private static final int  BACKGROUND_HEIGHT=104; 

  MainMidlet midlet;

  protected MidiPlayer sound;

  boolean initialized=false;

  boolean bossActive=false;

  boolean bossIn=false;

  boolean bossFight=false;

  protected boolean stageClear=false;

  protected boolean volleyActive=false;

  protected int bossDirX=3;

  protected int bossDirY=0;

  protected int bossHealth;

  protected int bossShotCount=0;

  protected boolean bossFireActive=false;

  protected boolean bossDefeated=false;

  /**
   * Starts at 6 so the finale's first explosion is immediate.
   */
  protected int finaleDelay=6;

  protected int finaleCount=0;

  /**
   * True while the help page is shown; run's spin loop keeps repainting it.
   */
  protected boolean menuShown;

  boolean pauseMenu=false;

  protected int menuIndex;

  /**
   * Labels in menuIndex order 0 to 4, matching the cases in keyPressed.
   */
  protected String[] menuItems={"\u8fd4\u56de\u6e38\u620f","\u5e2e\u3000\u3000\u52a9","\u97f3\u4e50\u5f00\u5173",
          "\u8fd4\u56de\u83dc\u5355","\u9000\u51fa\u6e38\u620f"};

  protected boolean playerEntering=false;

  /**
   * One flag per shooter slot, true from spawn until the shooter reaches its post.
   */
  protected boolean[] enemyEntering={false,false,false};

  int stage;

  /**
   * Static and public. The spawn tables, shooter timers and weapon 4's effect all work from this
   * value and expect it to fall; stage 3 wraps it from 0 to 185.
   */
  public static int tick=180; 

  /**
   * Static; startGame creates a new Timer each time, and every exit path cancels it.
   */
  public static Timer timer;

  protected static CountdownTask countdownTask;

  public boolean running;

  /**
   * volatile because the key handlers write it on the UI thread and the game thread reads it on
   * every pass.
   */
  volatile boolean active=false;

  protected int W;

  protected int H;

  protected int score;

  /**
   * Charge progress, also the width in px of the HUD charge bar; the shot fires at 50.
   */
  protected int chargeLevel;

  /**
   * True while the fire key is held and the charge is growing.
   */
  protected boolean charging=false;

  /**
   * True while a charged shot is live; updateChargedShot moves it and clears this.
   */
  protected boolean shooting=false;

  protected GameWorld world=null;

  protected ItemSprites pools;

  /**
   * Auto-fire switch, toggled by the # key and suspended while charging.
   */
  public boolean attackReady=true;

  /**
   * The auto-fire state saved when charging began, restored when the charge fires or is released.
   */
  public boolean chargeWasReady=false;

  /**
   * Passes since the last volley; fireShots fires when this equals the weapon's trigger value.
   */
  protected int fireCooldown=0;

  protected int shotCount;

  /**
   * Throttle counter for the flyer backdrop.
   */
  protected int flyerCounter=0;

  protected int flyerX;

  protected int chargeRate=0;

  protected int chargeStartTick;

  /**
   * Frame height of weapon 2's charged sprite: 16 at rest and up to 160 in flight.
   */
  protected int stretch=16;

  /**
   * Weapon index of the pending pickup, taken from the script's third column; 0 after any weapon
   * change.
   */
  int bonusType=0;

  /**
   * Kill and escape counts for each formation; a wave ends when its pair sums to 4.
   */
  int destroyedA=0;
  int escapedA=0;
  int destroyedB=0;
  int escapedB=0;
  int destroyedC=0;
  int escapedC=0;
  int destroyedD=0;
  int escapedD=0;

  protected AnimatedSprite boss;

  Random rand;

  int flyerStep=0;

  /**
   * Fifteen start columns for the flyer; 80, 90 and 100 appear twice, so each comes up twice as
   * often as the other columns.
   */
  int[] flyerXs={10,20,30,40,50,60,70,80,80,90,90,100,100,110,120};

  /**
   * True while a pickup is falling on screen.
   */
  boolean bonusActive=false;

  /**
   * Stage 3 gate that allows one shielded sprite at a time.
   */
  boolean spawnReady=true;

  /**
   * Static wave flags: 0 to 3 are the four formations and 4 to 9 the stage 2 shooter entries. Of
   * the 16 slots, only these ten are read in this class.
   */
  static boolean[] wavein={false,false,false,false,false,false,false,false,false,false,false,false,false,
          false,false,false};

  /**
   * Stage 1 schedule in falling tick order, one row {tick, wave, bonus type, count, 0} each.
   * Example: {138,3,4,4,0} at tick 138 spawns formation 3 and makes it the bonus wave for weapon
   * 4, unless a pickup is already pending.
   */
  protected int[][] script1 =
  {
    {178,0,0,4,0},{176,7,1,4,0},{170,1,3,4,0},{168,9,0,4,0},
    {162,4,0,4,0},{158,2,0,4,0},{156,8,0,4,0},{150,3,0,4,0},
    {146,6,0,4,0},{142,2,0,4,0},{140,9,0,4,0},{138,3,4,4,0},
    {136,4,0,4,0},{132,6,0,4,0},{130,2,0,4,0},{127,7,0,4,0},
    {126,3,0,4,0},{124,5,0,4,0},{122,0,2,4,0},{116,3,0,4,0},
    {115,7,0,4,0},{112,4,0,4,0},{108,2,0,4,0},{107,9,0,4,0},
	{106,6,0,4,0},{102,3,0,4,0},{101,8,0,4,0},{98,5,0,4,0},
    {92,4,0,4,0},{90,7,0,4,0},{84,6,0,4,0},{76,5,0,4,0},
	{75,10,0,4,0},{74,0,0,4,0},{68,1,0,4,0},{62,4,0,4,0},
    {60,6,0,4,0},{55,7,0,4,0}
  };

  /**
   * Stage 2 schedule in the same format, read through spawnWaveAlt, whose wave ids reach 15. Its
   * last row is at tick 82, before the clear at 65.
   */
  protected int[][] script2 =
  {
    {174,2,0,4,0},{172,10,2,4,0},{170,3,2,4,0},{166,4,0,4,0},
    {164,15,2,4,0},{162,5,0,4,0},{158,3,3,4,0},{154,8,0,4,0},
    {152,11,2,4,0},{148,5,0,4,0},{144,0,0,4,0},{142,14,2,4,0},
    {140,9,0,4,0},{136,3,0,4,0},{132,0,0,4,0},{130,12,2,4,0},
    {128,8,1,4,0},{124,1,0,4,0},{120,2,0,4,0},{118,13,2,4,0},
    {116,7,0,4,0},{112,9,0,4,0},{108,1,0,4,0},{106,9,0,4,0},
    {104,10,2,4,0},{100,2,1,4,0},{96,5,0,4,0},{94,3,0,4,0},
    {92,15,2,4,0},{90,8,0,4,0},{86,0,0,4,0},{82,2,0,4,0}
  };

  /**
   * Index of the next row in the current stage's table.
   */
  protected int scriptIndex;

  protected SpriteLayer spriteLayer;

  /**
   * HUD strips read from menu.bin in startGame.
   */
  Image bottomShape=null;

  Image topShape=null;

  Assets assets;

  Thread gameThread;

}

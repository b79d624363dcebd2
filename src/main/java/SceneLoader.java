/**
 * Builds a level in stages: reset clears game state, loadMap loads the tile map, loadScene turns a
 * binary list of sprite records into actors in SpriteRegistry, loadResources fills each referenced
 * AnimationData from resource "s" plus its index, and releaseUnused builds only the frame sets
 * marked in usedFrames and then frees buffers. The static animations and usedFrames arrays are
 * indexed by sprite type and shared by every actor of that type. With randomize set, loadScene
 * also collects gate positions and spawn spots from the file and places markers and monsters from
 * per-level tables at shuffled spots. loadLevel runs the stages one at a time or all in order.
 */
public class SceneLoader
{
	public static SceneLoader instance = new SceneLoader();
	/**
	 * One shared AnimationData per sprite type. Each starts empty when first referenced and is
	 * filled later by loadResources, so a type index must stay below 48.
	 */
	public static AnimationData[] animations = new AnimationData[48];
	/**
	 * usedFrames[type][set] is 1 when that frame set must be built. releaseUnused builds only
	 * those, and reset restores the defaults.
	 */
	public static byte[][] usedFrames = new byte[48][10];

	/**
	 * Each record is a length-prefixed list of shorts. Index 0 is the type, 1 goes to setType and
	 * shouldSpawn, 2 is the registry slot, 3 the direction, 4 a subtype, and 8 and 9 the position.
	 */
	public static void loadScene(String fileName, int mapId, boolean randomize)
	{
		byte[] fileData = Game.loadBytes(fileName, mapId);
		ByteReader reader = new ByteReader();

		int header = reader.readShort(fileData) & 0xFFFF;
		int spriteCount = reader.readShort(fileData) & 0xFFFF;

		// The hero's frames load once from "s0" and keep keepLoaded set, so releaseUnused skips
		// them. Because reset nulls them, the next full load reads them again.
		if (Game.physics.frames == null)
		{
			byte[] heroData = GameUtil.loadResource("s0");
			Game.physics.frames = new AnimationData();
			Game.physics.frames.load(heroData, 0);
			Game.physics.frames.keepLoaded = true;
		}

		// Slot 0 is always the hero, so a record with slot 0 only supplies the hero's start
		// position and direction and never creates an actor.
		SpriteRegistry.slots[0] = Game.physics;

		int[] heroPos = new int[2];
		int[][] markerTable = null;
		int[][] entityTable = null;
		int[][] bonusTable = null;
		int[][] entityExtras = null;
		int[][] bonusExtras = null;
		int[][] markerSpots = null;
		int[][] gatePositions = null;

		// A level can hold at most 6, 8 and 6 spots of subtypes 0, 1 and 2, and at most 5 marker
		// spots. More type 18 or 19 records than that would run past these arrays.
		int[][] spotsA = new int[6][2];
		int[][] spotsB = new int[8][2];
		int[][] spotsC = new int[6][2];
		int useHeroStart = 0;
		short heroDir = 0;
		int gateCount = 0;
		int countA = 0;
		int countB = 0;
		int countC = 0;
		int spotTotal = 0;
		int markerSpotCount = 0;

		int level = GameUtil.currentLevel;

		if (randomize)
		{
			spotsA = new int[6][2];
			spotsB = new int[8][2];
			spotsC = new int[6][2];
			markerSpots = new int[5][2];

			// Columns 1, 3, 4, 6 and 7 of the level's data select the marker, entity, bonus,
			// entity-extra and bonus-extra tables used below.
			markerTable = GameUtil.getTable(level, 1);
			entityTable = GameUtil.getTable(level, 3);
			bonusTable = GameUtil.getTable(level, 4);
			entityExtras = GameUtil.getTable(level, 6);
			bonusExtras = GameUtil.getTable(level, 7);

			gatePositions = new int[4][2];
		}

		for (int n = 0; n < spriteCount; n++)
		{
			int spawn = 1;
			int gateIndex = -1;
			int moving = 0;
			int shadow = 0;

			// Every value is masked to 16 bits and cast back to short, so stored values above
			// 32767 come out negative.
			short[] record = new short[reader.readShort(fileData) & 0xFFFF];

			for (int j = 0; j < record.length; j++)
			{
				record[j] = (short)(reader.readShort(fileData) & 0xFFFF);
			}

			if (record[8] > 32767)
			{
				record[8] = (short)(record[8] - 65536);
			}

			if (record[9] > 32767)
			{
				record[9] = (short)(record[9] - 65536);
			}

			if (record[0] > 32767)
			{
				record[0] = (short)(record[0] - 65536);
			}

			// slot 0 holds the hero's start position
			if (record[2] == 0)
			{
				heroPos[0] = record[8];
				heroPos[1] = record[9];
				heroDir = record[3];
			}
			else
			{
				if (randomize)
				{
					// Type 9 records get a fixed 52 by 38 box in fields 6 and 7. Subtype 4 in mode
					// 0 gives the hero start and is not spawned. Subtypes 0 to 3 record a gate
					// position and index, and each is hidden when level value 3 to 6 is -1.
					if (record[0] == 9)
					{
						record[6] = 52;
						record[7] = 38;
						switch (record[4])
						{
							case 4:
								spawn = 0;
								if (GameUtil.mode == 0)
								{
									heroPos[0] = record[8];
									heroPos[1] = record[9];

									useHeroStart = 1;
								}

								break;
							default:
								switch (record[4])
								{
									case 0:
										gatePositions[0][0] = record[8];
										gatePositions[0][1] = record[9];

										gateIndex = 0;

										if (GameUtil.getValue(level, 3) == -1)
										{
											spawn = 0;
										}

										break;
									case 1:
										gatePositions[1][0] = record[8];
										gatePositions[1][1] = record[9];

										gateIndex = 1;

										if (GameUtil.getValue(level, 4) == -1)
										{
											spawn = 0;
										}

										break;
									case 2:
										gatePositions[2][0] = record[8];
										gatePositions[2][1] = record[9];

										gateIndex = 2;

										if (GameUtil.getValue(level, 5) == -1)
										{
											spawn = 0;
										}

										break;
									case 3:
										gatePositions[3][0] = record[8];
										gatePositions[3][1] = record[9];

										gateIndex = 3;

										if (GameUtil.getValue(level, 6) == -1)
										{
											spawn = 0;
										}

								}

								// This runs for every type 9 subtype except 4: when level value 8
								// is -1, the subtype becomes 6.
								if (GameUtil.getValue(level, 8) == -1)
								{
									record[4] = 6;
								}

								break;
						}
					}
					else if (record[0] == 18)
					{
						// Type 18 records are spawn spots, sorted by subtype into three groups.
						// They are collected only while level value 7 is 0 and are never spawned
						// as actors.
						if (GameUtil.getValue(level, 7) == 0)
						{
							if (record[4] == 0)
							{
								spotsA[countA][0] = record[8];
								spotsA[countA][1] = record[9];

								countA++;
							}
							else if (record[4] == 1)
							{
								spotsB[countB][0] = record[8];
								spotsB[countB][1] = record[9];

								countB++;
							}
							else if (record[4] == 2)
							{
								spotsC[countC][0] = record[8];
								spotsC[countC][1] = record[9];

								countC++;
							}

							spotTotal++;

							spawn = 0;
						}
						else
						{
							spawn = 0;
						}
					}
					else if (record[0] == 19)
					{
						// Type 19 records are marker spots, and they are never spawned either.
						markerSpots[markerSpotCount][0] = record[8];
						markerSpots[markerSpotCount][1] = record[9];

						markerSpotCount++;

						spawn = 0;
					}
				}

				// Moving types become Monster, types 1 to 7 become ShadowSprite, and any other
				// type becomes a plain Actor.
				if (GameUtil.isMovingType(record[0]))
				{
					moving = 1;
				}
				else if ((record[0] >= 1) && (record[0] <= 7))
				{
					shadow = 1;
				}

				boolean visible = GameUtil.shouldSpawn(record[1], mapId);

				if ((spawn == 0) || (!visible))
				{
					// a sprite left out still steps over its raw data block
					if (record[0] == -1)
					{
						// Only type -1 records carry an inline block. Without this skip, the next
						// record would be read from inside the block.
						int length = reader.readShort(fileData) & 0xFFFF;

						reader.setPosition(reader.getPosition() + length);
					}

					continue;
				}

				Actor sprite;
				int setType = 1;

				if ((moving != 0) || (shadow != 0))
				{
					if (shadow != 0)
					{
						sprite = new ShadowSprite();
					}
					else {
						Monster entity = new Monster();

						// A long Monster record sets its type from two fields, marks its frame set
						// in usedFrames and registers with GameUtil.addEntity. Because of that,
						// the one-argument setType further down is skipped.
						if (record.length >= 13)
						{
							setType = 0;

							entity.setType(record[1], record[12]);
							usedFrames[record[0]][record[14]] = 1;

							GameUtil.addEntity(entity);
						}

						sprite = entity;
					}
				}
				else
				{
					sprite = new Actor();

					if (record[0] == 9)
					{
						// Gate actors are stored in file order, independent of their gateIndex.
						GameUtil.gateActors[gateCount] = sprite;

						gateCount++;
					}

				}

				if (gateIndex != -1)
				{
					sprite.gateIndex = gateIndex;
				}

				// A later record with the same slot number replaces the earlier actor.
				SpriteRegistry.slots[record[2]] = sprite;

				if (setType == 1)
				{
					sprite.setType(record[1]);
				}

				if (record[0] != -1)
				{
					// The AnimationData is created empty here. Its data arrives only when
					// loadResources runs in stage 3.
					if (animations[record[0]] == null) {
						animations[record[0]] = new AnimationData();
					}

					sprite.setFrames(animations[record[0]]);
				}
				else
				{
					// the sprite carries its own raw data block
					int length = reader.readShort(fileData) & 0xFFFF;

					byte[] rawData = new byte[length];

					// The block is copied out and the reader moved past it, so the next record
					// starts right after the block.
					System.arraycopy(fileData, reader.getPosition(), rawData, 0, length);

					reader.setPosition(reader.getPosition() + length);

					sprite.data = rawData;
				}

				// The actor keeps the record array itself as its animData.
				sprite.animData = record;
			}

		}

		if (randomize)
		{
			if (GameUtil.mode == 1)
			{
				// place the hero beside the gate matching his direction
				int gate = 0;
				int stepX = 50;
				int stepY = 24;
				int offsetX = 0;
				int offsetY = 0;
				// Example: direction 0 gives gate 4, which after subtracting 3 is
				// gatePositions[1], with the hero placed 50 to the left. Direction 2 gives index
				// 3, 42 above. Direction 3 gives index 2, 24 below.
				switch (Game.physics.direction + 3)
				{
					case 3:
						gate = 4;
						offsetX = -stepX;

						break;
					case 4:
						gate = 3;
						offsetX = stepX;

						break;
					case 5:
						gate = 6;
						offsetY = -42;

						break;
					case 6:
						gate = 5;
						offsetY = stepY;

						break;
					default:
						break;
				}


				gate -= 3;

				heroPos[0] = (gatePositions[gate][0] + offsetX);
				heroPos[1] = (gatePositions[gate][1] + offsetY);
			}
			else if (GameUtil.mode == 0)
			{
				// The first randomized load in mode 0 switches to mode 1, so every later load
				// places the hero at a gate.
				GameUtil.mode = 1;
			}

			int markerCount = 0;

			// When level value 7 is 0, markers go to shuffled type 19 spots and each chosen spot
			// is stored in the level's cells. Otherwise they use the positions in table columns 2
			// and 3.
			if (GameUtil.getValue(level, 7) == 0)
			{
				if (markerTable != null)
				{
					for (int i = 0; i < markerSpotCount; i++)
					{
						// Swaps each entry with one picked by Game.randomRange over the whole
						// filled range.
						int other = Game.randomRange(0, markerSpotCount);

						int[] swap = markerSpots[i];
						markerSpots[i] = markerSpots[other];
						markerSpots[other] = swap;
					}

					for (int i = 0; i < markerTable.length; i++)
					{
						// Rows with a count of 0 or less are skipped, but row i still uses spot i.
						// The table therefore needs no more rows than there are marker spots.
						if (markerTable[i][1] <= 0)
							continue;
						// Row i writes cells 11 + 4i and 12 + 4i, so row 1 writes cells 15 and 16.
						int base = 9 + i * 4;

						GameUtil.cells[level][(base + 2)] = (short)markerSpots[i][0];
						GameUtil.cells[level][(base + 3)] = (short)markerSpots[i][1];

						GameUtil.markerActors[markerCount] = createActor(markerTable[i][0], markerSpots[i][0], markerSpots[i][1], i, markerTable[i][1]);

						SpriteRegistry.addSlot(GameUtil.markerActors[markerCount]);
						markerCount++;
					}

				}

			}
			else if (markerTable != null)
			{
				for (int i = 0; i < markerTable.length; i++)
				{
					if (markerTable[i][1] <= 0)
						continue;

					GameUtil.markerActors[markerCount] = createActor(markerTable[i][0], markerTable[i][2], markerTable[i][3], i, markerTable[i][1]);

					SpriteRegistry.addSlot(GameUtil.markerActors[markerCount]);
					markerCount++;
				}

			}

			int trackedCount = 0;

			if (GameUtil.getValue(level, 7) == 0)
			{
				// Stored monsters are cleared to -1 because this branch builds a fresh set that
				// the else branch can later rebuild from.
				for (int i = 0; i < GameUtil.storedMonsters[level].length; i++)
				{
					for (int j = 0; j < GameUtil.storedMonsters[level][0].length; j++)
					{
						GameUtil.storedMonsters[level][i][j] = -1;
					}

				}

				if (entityTable != null)
				{
					// Entity and bonus copies together must not exceed 20.
					MovingActor[] entities = new MovingActor[20];

					int entityCount = 0;

					for (int i = 0; i < entityTable.length; i++)
					{
						// Table types are offset by 24 to reach sprite type indexes. Extra j reads
						// columns 3j+1 to 3j+3; with 2 extras, these are columns 1–3 and 4–6.
						// Every copy of a row shares one extras array.
						int type = entityTable[i][0] + 24;
						int amount = entityTable[i][1];
						int value = entityTable[i][2];

						int extraCount = entityExtras[i][0];
						short[][] extras = null;
						if (extraCount > 0)
						{
							extras = new short[extraCount][3];

							for (int j = 0; j < extraCount; j++)
							{
								extras[j][0] = (short)entityExtras[i][(j * 3 + 0 + 1)];
								extras[j][1] = (short)entityExtras[i][(j * 3 + 1 + 1)];
								extras[j][2] = (short)entityExtras[i][(j * 3 + 2 + 1)];
							}
						}
						for (int j = 0; j < amount; j++)
						{
							entities[entityCount] = createEntity(type, value, extras, 0, 0);

							entityCount++;
						}
					}

					if (bonusTable != null)
					{
						for (int i = 0; i < bonusTable.length; i++)
						{
							int type = bonusTable[i][0] + 24;
							int amount = bonusTable[i][1];
							int value = bonusTable[i][2];

							int extraCount = bonusExtras[i][0];
							short[][] extras = null;
							if (extraCount > 0)
							{
								extras = new short[extraCount][3];

								for (int j = 0; j < extraCount; j++)
								{
									extras[j][0] = (short)bonusExtras[i][(j * 3 + 0 + 1)];
									extras[j][1] = (short)bonusExtras[i][(j * 3 + 1 + 1)];
									extras[j][2] = (short)bonusExtras[i][(j * 3 + 2 + 1)];
								}
							}

							for (int j = 0; j < amount; j++)
							{
								entities[entityCount] = createEntity(type, value, extras, 0, 0);

								if (GameUtil.gameType == 0)
								{
									// In game type 0, bonus entities are flagged and kept in
									// trackedEntities.
									entities[entityCount].savedOffset = 1;

									GameUtil.trackedEntities[trackedCount] = entities[entityCount];

									trackedCount++;
								}

								entityCount++;
							}
						}

					}

					int placed = 0;

					// The entity list and all three spot groups are shuffled, so which entity
					// lands on which spot varies from load to load.
					for (int i = 0; i < entityCount; i++)
					{
						int other = Game.randomRange(0, entityCount);

						MovingActor swap = entities[i];
						entities[i] = entities[other];
						entities[other] = swap;
					}

					for (int i = 0; i < 6; i++)
					{
						int other = Game.randomRange(0, 6);

						int[] swap = spotsA[i];
						spotsA[i] = spotsA[other];
						spotsA[other] = swap;
					}

					for (int i = 0; i < 8; i++)
					{
						int other = Game.randomRange(0, 8);

						int[] swap = spotsB[i];
						spotsB[i] = spotsB[other];
						spotsB[other] = swap;
					}

					for (int i = 0; i < 6; i++)
					{
						int other = Game.randomRange(0, 6);

						int[] swap = spotsC[i];
						spotsC[i] = spotsC[other];
						spotsC[other] = swap;
					}

					// With fewer than 6 entities, all of them take consecutive spots in the second
					// group. Otherwise, each group takes entityCount / 3 and any remainder goes to
					// the second group. Example: 10 entities give 3, 3 and 3, with the tenth in
					// the second group at index 3. With 20 entities, the second group needs all 8
					// of its spots.
					int perGroup = entityCount / 3;

					if (entityCount < 6)
					{
						int[][][] spotGroups = new int[3][][];
						spotGroups[0] = spotsA;
						spotGroups[1] = spotsB;
						spotGroups[2] = spotsC;

						int group = 1;
						int spot = 0;

						for (int i = 0; i < entityCount; i++)
						{
							entities[i].animData[8] = (short)spotGroups[group][spot][0];
							entities[i].animData[9] = (short)spotGroups[group][spot][1];
							SpriteRegistry.addSlot(entities[i]);

							GameUtil.addEntity(entities[i]);

							spot++;
						}

					}
					else
					{
						// spread the entities over the three spot groups, the rest goes to the second
						int indexA = 0;
						int indexB = 0;
						int indexC = 0;
						int phase = 0;

						for (int i = 0; i < entityCount; i++)
						{
							if (phase == 0)
							{
								entities[i].animData[8] = (short)spotsA[indexA][0];
								entities[i].animData[9] = (short)spotsA[indexA][1];

								indexA++;

								if (indexA >= perGroup)
								{
									phase++;
								}

							}
							else if (phase == 1)
							{
								entities[i].animData[8] = (short)spotsB[indexB][0];
								entities[i].animData[9] = (short)spotsB[indexB][1];

								indexB++;

								if (indexB >= perGroup)
								{
									phase++;
								}

							}
							else if (phase == 2)
							{
								entities[i].animData[8] = (short)spotsC[indexC][0];
								entities[i].animData[9] = (short)spotsC[indexC][1];

								indexC++;

								if (indexC >= perGroup)
								{
									phase++;
								}

							}
							else if (phase == 3)
							{
								entities[i].animData[8] = (short)spotsB[indexB][0];
								entities[i].animData[9] = (short)spotsB[indexB][1];

								indexB++;
							}

							SpriteRegistry.addSlot(entities[i]);

							GameUtil.addEntity(entities[i]);
						}

					}

				}

				// Sets cell 7 of the level to 1 once the random placement is done.
				GameUtil.cells[level][7] = 1;
			}
			else
			{
				int entityCount = 0;
				MovingActor[] entities = new MovingActor[20];

				// Rows with a negative type are empty. Fields 1 to 4 hold energy, x, y and value,
				// and the rows rebuild monsters at their stored positions.
				for (int i = 0; i < GameUtil.storedMonsters[level].length; i++)
				{
					short type = GameUtil.storedMonsters[level][i][0];

					if (type < 0)
						continue;
					short energy = GameUtil.storedMonsters[level][i][1];
					short x = GameUtil.storedMonsters[level][i][2];
					short y = GameUtil.storedMonsters[level][i][3];
					short value = GameUtil.storedMonsters[level][i][4];

					short[][] extras = null;

					if (entityTable != null)
					{
						for (int j = 0; j < entityTable.length; j++)
						{
							if (type != entityTable[j][0])
								continue;
							int extraCount = entityExtras[j][0];
							short[][] found = null;

							if (extraCount > 0)
							{
								found = new short[extraCount][3];

								for (int k = 0; k < extraCount; k++)
								{
									found[k][0] = (short)entityExtras[j][(k * 3 + 0 + 1)];
									found[k][1] = (short)entityExtras[j][(k * 3 + 1 + 1)];
									found[k][2] = (short)entityExtras[j][(k * 3 + 2 + 1)];
								}
							}

							extras = found;

							break;
						}
					}

					if (bonusTable != null)
					{
						// When a type appears in both tables, the bonus table's extras replace
						// those from the entity table.
						for (int j = 0; j < bonusTable.length; j++)
						{
							if (type != bonusTable[j][0])
								continue;
							int extraCount = bonusExtras[j][0];
							short[][] found = null;

							if (extraCount > 0)
							{
								found = new short[extraCount][3];

								for (int k = 0; k < extraCount; k++)
								{
									found[k][0] = (short)bonusExtras[j][(k * 3 + 0 + 1)];
									found[k][1] = (short)bonusExtras[j][(k * 3 + 1 + 1)];
									found[k][2] = (short)bonusExtras[j][(k * 3 + 2 + 1)];
								}
							}

							extras = found;

							break;
						}
					}

					// Stored types lack the offset of 24, so it is added here just as in the fresh
					// placement.
					entities[entityCount] = createEntity(type + 24, value, extras, x, y);

					if (GameUtil.gameType == 0)
					{
						GameUtil.trackedEntities[trackedCount] = entities[entityCount];

						trackedCount++;
					}

					entities[entityCount].energy = energy;

					SpriteRegistry.addSlot(entities[entityCount]);

					GameUtil.addEntity(entities[entityCount]);

					entityCount++;
				}

			}

		}

		switch (GameUtil.pendingCommand)
		{
			case -1:
				// A pending command of -1 resets the scene after all actors exist.
				Game.resetScene();
				break;
			default:
				break;
		}

		// The hero gets fixed fields: a 30 by 62 box in fields 6 and 7 and the value 128 in field
		// 11.
		Game.physics.animData[10] = 1;

		if (useHeroStart != 0)
		{
			// The record's direction is used only when a subtype 4 gate supplied the start.
			// Otherwise the hero keeps his drawFlags.
			Game.physics.animData[3] = heroDir;
		}
		else
		{
			Game.physics.animData[3] = ((short)Game.physics.drawFlags);
		}

		Game.physics.animData[8] = ((short)heroPos[0]);
		Game.physics.animData[9] = ((short)heroPos[1]);
		Game.physics.animData[11] = 128;

		Game.physics.animData[6] = 30;
		Game.physics.animData[7] = 62;

		// Steps every registered sprite once so new actors start in a stepped state.
		SpriteRegistry.stepAll();
	}

	/**
	 * The value passed as level is a table type, and types start at 62. Example: 63 gives i = 1,
	 * actor type 1003, and subtype 1 when type is 2 or more, else 7.
	 */
	static Actor createActor(int level, int x, int y, int group, int type)
	{
		int i = level - 62;

		Actor actor = new Actor();
		actor.type = (1002 + i);
		actor.animData[8] = ((short)x);
		actor.animData[9] = ((short)y);
		actor.animData[10] = 1;
		actor.animData[11] = 128;
		actor.animData[6] = 20;
		actor.animData[7] = 12;
		actor.group = group;
		actor.setFrames(GameUtil.markerAnim);

		if (type >= 2)
		{
			actor.animData[4] = ((short)i);
		}
		else
		{
			actor.animData[4] = ((short)(i + 6));
		}

		return actor;
	}

	/**
	 * Sets up a Monster from entity info columns 20 and 21 (box), 1 (palette) and 0 (frame type).
	 * The type passed in must already include the offset of 24.
	 */
	static MovingActor createEntity(int type, int value, short[][] data, int x, int y)
	{
		Monster entity = new Monster();
		entity.subEntries = data;
		entity.animData[4] = 0;
		entity.animData[10] = 1;
		entity.animData[11] = 128;
		entity.animData[6] = ((short)GameUtil.getEntityInfo(type, 20));
		entity.animData[7] = ((short)GameUtil.getEntityInfo(type, 21));
		entity.animData[8] = ((short)x);
		entity.animData[9] = ((short)y);
		entity.palette = GameUtil.getEntityInfo(type, 1);

		// Entities are stored under their info type plus 24; the palette is the frame set index
		// marked in usedFrames, so it must be below 10.
		int i = GameUtil.getEntityInfo(type, 0) + 24;
		entity.animData[0] = ((short)i);

		if (animations[i] == null) {
			animations[i] = new AnimationData();
		}

		// Clearing keepLoaded lets this animation be released with the scene.
		animations[i].keepLoaded = false;
		usedFrames[i][entity.palette] = 1;
		entity.setFrames(animations[i]);

		entity.setType(type, value);

		return entity;
	}

	/**
	 * Only drops the references. The AnimationData objects themselves are released when nothing
	 * else holds them.
	 */
	public static void clearResources()
	{
		for (int i = 0; i < animations.length; i++)
		{
			animations[i] = null;
		}
	}

	/**
	 * Clears game, script, camera and hero state, then empties the actor tables and animation
	 * caches. The hero is left with 3 hit points and no frames, so the next scene load reads "s0"
	 * again.
	 */
	public static void reset()
	{
		GameUtil.clearState();

		clearResources();
		SpriteRegistry.clearSlots();

		System.gc();

		GameUtil.clearRoomEntities();
		GameUtil.resetCamera();

		GameUtil.eventIndex = 0;

		GameUtil.currentEvent = null;
		GameUtil.instance.cachedImage = null;

		Game.physics.frames = null;
		Physics.collisionData = null;

		Game.tileLayer.release();

		GameUtil.messageQueue = null;

		GameUtil.closeDialog();

		GameUtil.instance.scrolling = false;
		GameUtil.instance.scrollOffset = 0;
		GameUtil.timer = 0;

		GameUtil.pathData = null;
		GameUtil.pathCosts = null;

		Game.clearEvents();
		Game.clearEffects();

		Game.busy = false;

		GameUtil.counter = 0;
		GameUtil.locked = false;

		Physics.selectedIndex = -1;

		GameUtil.resetItems();
		GameUtil.resetFlags();

		Game.physics.hitPoints = 3;
		Game.physics.gridY = -1;
		Game.physics.offset = -1;

		ScriptRunner.instance.running = false;
		ScriptRunner.instance.reset();

		GameUtil.resetScriptState();

		GameUtil.counter = 0;

		// only the first frame set of static types stays marked as used
		for (int i = 0; i < usedFrames.length; i++)
		{
			for (int j = 0; j < usedFrames[i].length; j++)
			{
				// Moving types get no default frame set because loadScene and createEntity mark
				// theirs per entity.
				if ((j == 0) && (!GameUtil.isMovingType(i))) {
					usedFrames[i][j] = 1;
				}
				else
					usedFrames[i][j] = 0;
			}
		}

		for (int i = 0; i < GameUtil.markerActors.length; i++)
		{
			GameUtil.markerActors[i] = null;
		}

		for (int i = 0; i < GameUtil.trackedEntities.length; i++)
		{
			GameUtil.trackedEntities[i] = null;
		}

		for (int i = 0; i < GameUtil.gateActors.length; i++)
		{
			GameUtil.gateActors[i] = null;
		}

		System.gc();
	}

	/**
	 * Reads the tile map from resource "m" plus the map id and marks the tile layer dirty so it
	 * redraws.
	 */
	public static void loadMap(String fileName, int mapId)
	{
		byte[] mapData = GameUtil.loadResource("m" + mapId);

		Game.tileLayer.loadMap(mapData, 0, 0, mapId);
		Game.tileLayer.markDirty();
	}

	/**
	 * Steps 0 to 3 run reset, map, scene and resources, and -1 runs all four in order. In
	 * randomize mode, the map id comes from level value 2. Any exception is printed and the load
	 * simply stops.
	 */
	public static void loadLevel(int mapId, int step, boolean randomize)
	{
		try
		{
			// step -1 runs every stage in order
			int loadAll = step == -1 ? 1 : 0;

			if (randomize)
			{
				mapId = GameUtil.getValue(GameUtil.currentLevel, 2);
			}

			if ((step == 0) || (loadAll != 0))
			{
				reset();

				if (loadAll == 0)
					return;
			}

			if ((step == 1) || (loadAll != 0))
			{
				loadMap("maps.bin", mapId);

				System.gc();

				if (loadAll == 0)
					return;
			}

			if ((step == 2) || (loadAll != 0))
			{
				loadScene("scene_01_sce.bin", mapId, randomize);

				if (loadAll == 0)
					return;
			}

			// Any step other than -1 or 0 to 3 does nothing.
			if ((step != 3) && (loadAll == 0)) {
				return;
			}

			loadResources();

			System.gc();

			releaseUnused();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Loads each referenced animation that is not yet loaded from resource "s" plus its type
	 * index. Types never referenced in the scene stay null and cost nothing.
	 */
	public static void loadResources()
	{
		for (int i = 0; i < animations.length; i++)
		{
			if ((animations[i] != null) && (!animations[i].isLoaded()))
			{
				System.gc();

				byte[] animData = GameUtil.loadResource("s" + i);

				animations[i].load(animData, 0);
			}

			System.gc();
		}
	}

	/**
	 * Skips animations with keepLoaded set and those locked by MovingActor. For the rest, it
	 * builds each marked frame set, drops pixelIndices and releases buffers. Type 12 also loads an
	 * extra image file before its buffers go.
	 */
	public static void releaseUnused()
	{
		for (int i = 0; i < animations.length; i++)
		{
			if ((animations[i] != null) && (!animations[i].keepLoaded))
			{
				System.gc();

				if (!MovingActor.isLocked(i))
				{
					for (int j = 0; j < usedFrames[i].length; j++)
					{
						if (usedFrames[i][j] == 1)
						{
							animations[i].buildFrames(j, -1, -1);
						}
					}

					animations[i].pixelIndices = null;

					if (i == 12)
					{
						animations[i].loadImages("wet_plane_light.mpi", 0);
					}

					animations[i].releaseBuffers();

					System.gc();
				}
			}
		}
	}
}

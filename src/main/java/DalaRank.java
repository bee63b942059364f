/*
 * Builds a rank ladder from a chain of group inheritance and lets players move each other along it
 * with chat commands. The ladder is the stored highest group followed by each first-inherited
 * group below it, with index 0 as the top rank. The highest group's name is kept in a properties
 * file; enable reloads it and caches the ladder in highestRankInherited, and /sethighestrank
 * rebuilds and stores it. onCommand compares the ladder positions of the caller, the target and
 * the requested group to allow or refuse a change, then writes the new group through
 * setPlayerRank. Player lookups go through getPlayerByName, which searches online players first.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/*
 *	Welcome to DalaRank! 
 *	
 *	DalaRank is a Rank System based on your Ranks in
 *	the group setup.
 *	
 */

public class DalaRank extends Plugin {
	
	/**
	 * Shared logger used only for the enable and disable messages.
	 */
	public static Logger log						= Logger.getLogger("Minecraft");		//Get the MineCraft Logger
																																															
	public String name									= "DalaRank"; 											//Plugin Name
	public String ver									= "0.2A"; 												//Plugin Version
	public String comp								= "113b"; 												//Plugin Compatibility with MineCraft

	public String[] history;
	
	/**
	 * Cached ladder state, null until enable finds a stored group that exists or /sethighestrank
	 * succeeds; highestRankInherited holds group names from highest (index 0) to lowest.
	 */
	public String highestRankName;
	public ArrayList<String> highestRankInherited;
	
	/**
	 * Recreated on every read and write of the highest rank, which is stored under the HighestRank
	 * key of server.properties.
	 */
	public PropertiesFile settings;
	public String propertiesFile					= "server.properties";
	public String highestRankProperties			= "HighestRank";

																																											
	public DalaRank() {																							//Constructor
		history = new String[] {																				//History/Changelog
			"2010-08-11: Looked at reported bugs. : v.0.2A",
			"2010-08-10: Planning to release DalaRank 0.2A, but some bugtesting first: v.0.2A",
			"2010-08-09: Rewrote some functions, still struggling with player object for the promotions/demotions, /rank done. : v.0.2A",
			"2010-08-08: Struggling with the player object. /sethighestrank and /gethighestrank done. Dueto many changes also changed to v.0.2A : v.0.1A > v.0.2A",
			"2010-08-07: Retought the whole project, Sketched up a new plan. Rewrote big parts of the plugin : v.0.1A",
			"2010-08-06: Tried to figure out 'all' the different classes. : v.0.1A",
			"2010-08-05: Started Working on v.0.1A. (again) Added Info and did a test build. : v.0.1A",
			"2010-08-01: Planned to rewrite DalaRank to be compatible with build 112 : v.0.1A"
		};
	}
	
	/* Enabled Plugin */
	public void enable() {
		log.info("" + name + " v." + ver + " [" + comp + "] Enabled.");
		
		// The ladder is rebuilt only when the stored name resolves to an existing group; otherwise
		// both fields stay null and the rank-changing commands reply that no ranklist exists.
		if(getHighestRank() != "" && getHighestRank() != null && etc.getDataSource().getGroup(getHighestRank()) != null){
			Group tmp = etc.getDataSource().getGroup(getHighestRank());
			this.highestRankName = tmp.Name;
			// Null when the group inherits nothing usable, which leaves the commands in the same
			// no-ranklist state.
			this.highestRankInherited = getAllInheritedGroups(tmp.Name);
		}
	}

	/* Disabled Plugin */
	public void disable() {
		log.info("" + name + " v." + ver + " [" + comp + "] Disabled.");
	}

	
	/* Hook for Commands */
	public boolean onCommand(Player player, String[] split) {
		
		// split[0] is the command word with its slash, and split[1], when present, is the target
		// player or group name.
		String command = split[0];
		String argsplayer = "";
		
		if(split.length > 1){
			argsplayer = split[1];
		}
		// Commands the caller may not use, and unknown commands, fall through to return false, so
		// they are not handled here.
		if (player.canUseCommand(command)) {
			
			if (command.equalsIgnoreCase("/promote")) {
				if(argsplayer != ""){
					if(getPlayerByName(argsplayer) != null){
						if(getHighestRank() != "" && getHighestRank() != null && highestRankInherited != null){
							
							// A caller whose group is not on the ladder is placed one step below
							// the lowest rank, so a non-admin outside the ladder is refused every
							// promotion.
							int iplayer = highestRankInherited.indexOf(getPlayerRank(player.getName()));
							if(iplayer < 0){
								iplayer = highestRankInherited.size();
							}
							int idestinationplayer;
							
							// A target with rank None is placed just below the ladder, so with
							// ladder [Admin, Mod, Member] the index is 3 and the promotion gives
							// index 2, Member.
							if(getPlayerRank(getPlayerByName(argsplayer).getName()).equalsIgnoreCase("none")){
								idestinationplayer = highestRankInherited.size();
							}else{
								idestinationplayer = highestRankInherited.indexOf(getPlayerRank(getPlayerByName(argsplayer).getName()));
							}
							// A non-admin may promote only up to their own rank: caller Mod (1)
							// can lift Member (2) to Mod, but promoting Mod would need index 0 < 1
							// and is refused. A top-ranked target, or one whose group is off the
							// ladder (index -1), ends in the last branch.
							if(idestinationplayer-1 >= 0 && idestinationplayer-1 < iplayer && !player.isAdmin()){
								player.sendMessage("§6You can't set a rank higher than your own.");
							}else if(idestinationplayer-1 >= 0){
								setPlayerRank(getPlayerByName(split[1]).getName(), highestRankInherited.get(idestinationplayer-1));
								player.sendMessage("§f"+getPlayerByName(split[1]).getName()+"§6 is promoted to "+"§f"+highestRankInherited.get(idestinationplayer-1));
								getPlayerByName(split[1]).sendMessage("§6You got promoted to §f"+highestRankInherited.get(idestinationplayer-1)+"§6 by "+player.getName());
							}else{
								player.sendMessage("§f"+getPlayerByName(split[1]).getName()+"§6"+" does already have the highest rank.");
							}
							
						}else{
							player.sendMessage("§6No Ranklist is created.");
							player.sendMessage("§6- Please use §f/sethighestrank [group]§6 first.");
						}
					}else{
						player.sendMessage("§6Couldn't find a player named: §f"+split[1]);
					}
				}else{
					player.sendMessage("§6Correct Usage: §f/promote [player].");
				}
				return true;
			}else if(command.equalsIgnoreCase("/demote")) {
				if(argsplayer != ""){
					if(getPlayerByName(split[1]) != null){
						if(getHighestRank() != "" && getHighestRank() != null && highestRankInherited != null){
							
							// Same placement rule as /promote: a caller off the ladder counts as
							// below every rank.
							int iplayer = highestRankInherited.indexOf(getPlayerRank(player.getName()));
							if(iplayer < 0){
								iplayer = highestRankInherited.size();
							}
							int idestinationplayer;
							
							if(getPlayerRank(getPlayerByName(argsplayer).getName()).equalsIgnoreCase("none")){
								idestinationplayer = highestRankInherited.size();
							}else{
								idestinationplayer = highestRankInherited.indexOf(getPlayerRank(getPlayerByName(argsplayer).getName()));
							}
							
							// A non-admin may not demote someone ranked above them, but equal
							// ranks are allowed: caller Mod (1) can demote another Mod to Member
							// (2).
							if(idestinationplayer < iplayer && !player.isAdmin()){
								player.sendMessage("§6You can't change the rank for a user with an higher rank.");
							}else if(idestinationplayer >= 0 && idestinationplayer+1 <= highestRankInherited.size()-1){								
								setPlayerRank(getPlayerByName(split[1]).getName(), highestRankInherited.get(idestinationplayer+1));
								player.sendMessage("§f"+getPlayerByName(split[1]).getName()+"§6 is demoted to "+"§f"+highestRankInherited.get(idestinationplayer+1));
								getPlayerByName(split[1]).sendMessage("§6You got demoted to §f"+highestRankInherited.get(idestinationplayer+1)+"§6 by "+player.getName());
							}else{
								player.sendMessage("§f"+getPlayerByName(split[1]).getName()+"§6"+" does already have the lowest rank.");
							}
						}else{
							player.sendMessage("§6No Ranklist is created.");
							player.sendMessage("§6- Please use §f/sethighestrank [group]§6 first.");
						}
					}else{
						player.sendMessage("§6Couldn't find a player named: §f"+split[1]);
					}
				}else{
					player.sendMessage("§6Correct Usage: §f/demote [player].");
				}	
				return true;
			}else if(command.equalsIgnoreCase("/setrank")) {
				
				// Only the cached ladder is checked here, not the stored highest rank.
				if(highestRankInherited == null){
					player.sendMessage("§6No Ranklist is created.");
					player.sendMessage("§6- Please use §f/sethighestrank [group]§6 first.");
				}else if(split.length > 2){
					if(getPlayerByName(split[1]) != null){
						Group tmp = etc.getDataSource().getGroup(split[2]);
						if(tmp != null){
							
							boolean canChange = false;
							boolean outrankedPlayer = false;
							boolean outrankedGroup = false;
							
							int iplayer = highestRankInherited.indexOf(getPlayerRank(player.getName()));
							if(iplayer < 0){
								iplayer = highestRankInherited.size();
							}
							// -1 when the requested group exists but is not on the ladder.
							int igroup = highestRankInherited.indexOf(tmp.Name);
							
							// A higher index in the rank list means a lower rank
							if(iplayer > highestRankInherited.indexOf(getPlayerRank(getPlayerByName(split[1]).getName()))){
								outrankedPlayer = true;
							}else if(igroup < 0 || igroup < iplayer){
								outrankedGroup = true;
							}else{
								canChange = true;
							}
							
							// Admins bypass all three outcomes, including setting a group that is
							// not on the ladder.
							if(player.isAdmin()){
								canChange = true;
							}
							
							if(canChange){
								// The raw argument is passed on, and setPlayerRank resolves the
								// player again by that name.
								setPlayerRank(split[1], tmp.Name);
								player.sendMessage("§f"+getPlayerByName(split[1]).getName()+"§6 rank is set to "+"§f"+tmp.Name);
								getPlayerByName(split[1]).sendMessage("§6Your rank is set to §f"+tmp.Name+"§6 by "+player.getName());
							}else{
								if(outrankedPlayer){
									player.sendMessage("§6You can't change the rank for a user with an higher rank.");
								}else if(outrankedGroup){
									player.sendMessage("§6You can't set a rank higher than your own.");
								}
							}
						}else{
							player.sendMessage("§6Couldn't find a group named: §f"+split[2]);
						}
					}else{
						player.sendMessage("§6Couldn't find a player named: §f"+split[1]);
					}
				}else{
					player.sendMessage("§6Correct Usage: §f/setrank [player] [group].");
				}
				return true;
			}else if(command.equalsIgnoreCase("/getrank")) {
				if(split.length > 1){			
					if(getPlayerByName(split[1]) != null){
						Player tmp = getPlayerByName(split[1]);
						// Says "Your" when the named player matches the caller,
						// case-insensitively.
						player.sendMessage("§6"+ (split[1].equalsIgnoreCase(player.getName()) ? "Your" : tmp.getName()) +" rank is: "+"§f"+getPlayerRank(tmp.getName()));
					}else{
						player.sendMessage("§6Couldn't find a player named: §f"+split[1]);
					}
				}else{
					player.sendMessage("§6Your rank is: §f"+getPlayerRank(player.getName()));
				}				
				return true;
			}else if(command.equalsIgnoreCase("/gethighestrank")) {
				// Reads the properties file on each call, so this reflects the stored value rather
				// than the cached ladder.
				if(getHighestRank() != "" && getHighestRank() != null){
					player.sendMessage("§6Highest rank is: §f"+getHighestRank());
				}else{
					player.sendMessage("§6No highest rank set.");
					player.sendMessage("§6- Use §f/sethighestrank [group]§6 to set one.");
				}
				return true;
			}else if(command.equalsIgnoreCase("/sethighestrank")) {
				if(argsplayer != ""){
					Group tmp = etc.getDataSource().getGroup(argsplayer);
					if(tmp != null){
						String[] inheritedGroups = tmp.InheritedGroups;
						// The group must inherit some group other than itself, or no ladder of
						// more than one rank could be built.
						if(inheritedGroups != null && !inheritedGroups[0].equalsIgnoreCase(tmp.Name) && !inheritedGroups[0].equals("")){
							highestRankName = tmp.Name;
							// The ladder is cached first and then the name is stored, so later
							// enables rebuild the same ladder.
							highestRankInherited = getAllInheritedGroups(tmp.Name);
							setHighestRank(highestRankName);
							player.sendMessage("§6Highest rank set to: §f"+highestRankName);
							player.sendMessage("§6Ranklist: §f"+highestRankInherited);
						}else{
							player.sendMessage("§6No Inherited Group Found, please use another Group as highest rank.");
						}
					}else{
						player.sendMessage("§6Couldn't find the group: §f"+argsplayer);
					}
				}else{
					player.sendMessage("§6Correct Usage: §f/sethighestrank [group].");
				}
				return true;
			}
		}
		return false;
	}
	
	/* Set the highest rank properties file */
	public boolean setHighestRank(String rank){
		// Writes the given name under the HighestRank key; always returns true.
		settings = new PropertiesFile(propertiesFile);
		settings.setString(highestRankProperties, rank);
		return true;
	}
	
	/* Get the highest rank properties file */
	public String getHighestRank(){
		settings = new PropertiesFile(propertiesFile);
		return settings.getString(highestRankProperties,"");
	}
	
	/* Returns a Players by his name */
	public Player getPlayerByName(String name){			//Returns a player by name
	    
	    // An exact, case-insensitive name match among online players wins before falling back to
	    // the server's matchPlayer lookup.
	    for (Player p : etc.getServer().getPlayerList()){
	      if (p.getName().equalsIgnoreCase(name)) {
	        return p;
	      }
	    }
	    
	    Player p = etc.getServer().matchPlayer(name);
	    if(p != null){
	    	return p;
	    }
	    
		return null;
	}
	
	/* Promote a Player by his name */
	public boolean promotePlayer(String name){
		// Step -1 moves toward index 0, the higher rank.
		return movePlayer(name, -1);
	}
	
	/* Demote a Player by his name */
	public boolean demotePlayer(String name){
		// Step 1 moves toward the end of the ladder, the lower rank.
		return movePlayer(name, 1);
	}
	
	/* Move a Player by his name one step along the ranklist, -1 is up and 1 is down */
	private boolean movePlayer(String name, int step){
		if(getPlayerByName(name) == null || getHighestRank() == "" || getHighestRank() == null || highestRankInherited == null){
			return false;
		}
		// A None player is placed just below the ladder: with size 3, promoting gives index 2,
		// while demoting gives 4 and returns false. A player whose group is off the ladder keeps
		// -1 and also returns false.
		int iplayer = highestRankInherited.indexOf(getPlayerRank(name));
		if(getPlayerRank(name).equalsIgnoreCase("none")){
			iplayer = highestRankInherited.size();
		}
		if(iplayer < 0 || iplayer+step < 0 || iplayer+step > highestRankInherited.size()-1){
			return false;
		}
		// The result is whatever setPlayerRank returns.
		return setPlayerRank(name, highestRankInherited.get(iplayer+step));
	}
	
	/* Get the Player Rank by name */
	public String getPlayerRank(String name){
		
		// A player's rank is the first entry of their group list; "None" is returned when the
		// player cannot be found or that entry is empty.
		if(getPlayerByName(name) != null){
			String[] group = getPlayerByName(name).getGroups();
			if(group[0] != null && group[0] != ""){
				return group[0];
			}else{
				return "None";
			}
		}
		
		
		
		return "None";
	}
	
	/* Set the Player Rank by name */
	public boolean setPlayerRank(String name, String rank){

		// The rank must name a group the data source knows, because that group's fields are read
		// directly. The player is reduced to that single group and takes its restriction and admin
		// flags before being added or updated in the data source.
		if(getPlayerByName(name) != null){
			Player p = getPlayerByName(name);
			Group tmp = etc.getDataSource().getGroup(rank);
			
			p.setGroups(new String[] {tmp.Name});
			p.setIgnoreRestrictions(tmp.IgnoreRestrictions);
			p.setAdmin(tmp.Administrator);
			
			if(!etc.getDataSource().doesPlayerExist(p.getName())){
				etc.getDataSource().addPlayer(p);
			}else{
				etc.getDataSource().modifyPlayer(p);
			}
		}
		// Returns true even when no player by that name was found.
		return true;
	}
	
	/* Get all inherited groups from a specified group and return it as an ArrayList of strings */
	public ArrayList<String> getAllInheritedGroups(String rankName){
		
		Group highestGroup = etc.getDataSource().getGroup(rankName);
		
		if(highestGroup != null){
			String[] inheritedGroups = highestGroup.InheritedGroups;
			// A group with no parent, or whose first parent is itself, yields null instead of a
			// one-entry ladder.
			if(inheritedGroups != null && !inheritedGroups[0].equalsIgnoreCase(highestGroup.Name) && !inheritedGroups[0].equals("")){
				
				ArrayList<String> tmpList = new ArrayList<String>();
				tmpList.add(highestGroup.Name);
				
				// Follows only the first inherited group at each step. Example: Admin inherits
				// Mod, Mod inherits Member, and Member inherits nothing, giving [Admin, Mod,
				// Member].
				while(inheritedGroups != null && inheritedGroups[0] != null && !inheritedGroups[0].equals("")){
					// highestGroup is reassigned in the loop, so this compares against the most
					// recently added group. The walk stops when a group inherits itself or a group
					// already on the list, which ends cycles back to the top.
					if(!inheritedGroups[0].equalsIgnoreCase(highestGroup.Name) && !tmpList.contains(inheritedGroups[0])){					
						tmpList.add(inheritedGroups[0]);
						
						highestGroup = etc.getDataSource().getGroup(inheritedGroups[0]);
						inheritedGroups = highestGroup.InheritedGroups;
						
					}else{
						inheritedGroups = null;
					}
				}
				
				return tmpList;
			}else{
				return null;
			}
		}else{
			return null;
		}
		
	}
}

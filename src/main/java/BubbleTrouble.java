/*
 * Runs the game as a MIDlet. The constructor builds the main menu, help, about and high-score-name
 * screens once, and startApp shows the game canvas. commandAction routes every command from these
 * screens. Two commands, both labelled Back, are told apart by identity: one resumes the canvas,
 * and the other returns to the menu through pauseApp. The settings list is rebuilt from the
 * canvas's current speed, sound, backlight and vibra values each time it is shown or changed. The
 * display, score form and name field are static so that displayScoreForm needs no instance, which
 * means the constructor must run before that call.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BubbleTrouble extends MIDlet implements CommandListener{

    
    BubbleTroubleGame theCanvas;
    private static Display display;
    List menuScreen;
    List menuSettings;
    Command returnCommand;
    Command backCommand;  
    Form form;
    Form aboutScreen;  
    Form helpScreen;  
    private static Form scoreScreen;
    private static TextField nameTextField;
    private Command scoreOKCommand;
    
    // volatile: commandAction clears it while the game thread spins on it.
    public static volatile boolean isScoreScreen = false;
    int placeTop = -1;
    



    public BubbleTrouble() {
        // Stored in a static field so the static displayScoreForm can switch screens; it stays
        // null until this constructor runs.
        display = Display.getDisplay(this);
        theCanvas = new BubbleTroubleGame(this);
        backCommand = new Command("Back", Command.BACK, 1);
        returnCommand = new Command("Back", Command.BACK, 1);
        scoreScreen = new Form("New High Score!");
        // The maximum size of 9 caps how long a name entered for the high-score table can be.
        nameTextField = new TextField("Enter your name:", "", 9, TextField.ANY);
        scoreScreen.append(nameTextField);                
        scoreOKCommand = new Command("OK", Command.OK, 1);
        scoreScreen.addCommand(scoreOKCommand);
        scoreScreen.setCommandListener(this);        

        // The label strings appended here must match, character for character, the strings
        // compared in commandAction, because selections are matched by text and not by index.
        menuScreen = new List("Bubble Trouble", List.IMPLICIT);   
        menuScreen.append("Settings", null);
        menuScreen.append("High scores", null);        
        menuScreen.append("Help", null);   
        menuScreen.append("About", null);              
        menuScreen.append("Exit", null); 
        // On the menu, this Back command leaves the menu and resumes the game canvas rather than
        // returning to another screen.
        menuScreen.addCommand(backCommand);               
        menuScreen.setCommandListener(this);                                
        
        aboutScreen = new Form("About");
        aboutScreen.append("Bubble Trouble v1.25\n\nCopyright(c) 2002, 2003\nSample Studio\n\nwww.samplestudio.example");
        aboutScreen.addCommand(returnCommand);               
        aboutScreen.setCommandListener(this);        

        helpScreen = new Form("Help");
        helpScreen.append("Your goal is to destroy bubbles by selecting chains of 3 or more of the same shape. ");   
        helpScreen.append("Once selected, tap them again to destroy them and make bubbles above them to fall down into their place. ");
        helpScreen.append("Once there is no more bubbles to match and there is still free space on the board, new set will fall down. ");
        helpScreen.append("Game is over when the board is full and there is no more space on the board for the new ones. ");
        helpScreen.append("In timed game, there is also a time limit for each level.\n");        
        helpScreen.append("Controls:\n");         
        helpScreen.append("2 -UP\n");         
        helpScreen.append("8 - DOWN\n");
        helpScreen.append("4 - LEFT\n");
        helpScreen.append("6 - RIGHT\n");
        helpScreen.append("5 - SELECT\n");
        helpScreen.addCommand(returnCommand);               
        helpScreen.setCommandListener(this);  
    }


    public void startApp() throws MIDletStateChangeException
    {
        display.setCurrent(theCanvas);
    }
    
    
    public void pauseApp()
    {
        // While the name-entry form is up, pausing leaves it in place so the entry is not replaced
        // by the menu; any exception from setCurrent is discarded.
        if(!isScoreScreen)
           try{display.setCurrent(menuScreen);}catch(Exception e){}
   } 

    public void destroyApp(boolean unconditional)
    {
        // The screen is cleared and the canvas released before notifyDestroyed, so nothing is left
        // showing the canvas once it has been destroyed.
        display.setCurrent(null);
        theCanvas.destroy();
        theCanvas = null;
        display = null;
        this.notifyDestroyed();
        System.gc();
   }

    public void commandAction(Command command, Displayable displayable)
    {
        // Return commands reuse pauseApp to get back to the main menu, after clearing the
        // score-screen flag so that pauseApp does not skip the switch.
        if (command == returnCommand)
        {
            isScoreScreen = false;
            this.pauseApp();
        } else   
        if (command == backCommand)
        {
            // Resuming play clears the canvas's menu flag and its key state before showing it, so
            // keys pressed in the menu are not replayed.
            isScoreScreen = false;
            theCanvas.isMenuDisplayed = false;    
            theCanvas.resetKeys();
            display.setCurrent(theCanvas);
        } else              
        if (command == scoreOKCommand)
        {
            // Stores the entered name on the canvas and lowers the flag, but does not change the
            // current screen itself.
            theCanvas.playerName = nameTextField.getString();
            isScoreScreen = false;
        }
        else
        if (displayable == menuScreen && command == List.SELECT_COMMAND)
        {
            // Each label is compared in turn; only one can match, so at most one action runs.
            if (menuScreen.getString( menuScreen.getSelectedIndex() ).equals("Settings"))
                this.displaySettingsScreen();
            if (menuScreen.getString( menuScreen.getSelectedIndex() ).equals("High scores"))
                this.displayHighScoresList();
            if (menuScreen.getString( menuScreen.getSelectedIndex() ).equals("Help"))
                display.setCurrent(helpScreen);
            if (menuScreen.getString( menuScreen.getSelectedIndex() ).equals("About"))
                display.setCurrent(aboutScreen);
            if (menuScreen.getString( menuScreen.getSelectedIndex() ).equals("Exit"))
                try {destroyApp(false);} catch (Exception e){} 
        }
        else
        if (displayable == menuSettings && command == List.SELECT_COMMAND)
        {
            // Each settings item names the state to switch to. For example, with sound 1 the list
            // shows "Sound on", and selecting it sets sound to 0, so the rebuilt list then shows
            // "Sound off".
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Sound on"))
                theCanvas.sound = 0; 
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Sound off"))
                theCanvas.sound = 1; 
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Vibration on"))
                theCanvas.vibra = 0; 
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Vibration off"))
                theCanvas.vibra = 1;
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Light on"))
                theCanvas.setLight(0);
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Light off"))
                theCanvas.setLight(1);
                
            // The speed label comes from the speed value checked in displaySettingsScreen: 1 shows
            // "Speed Fast", which passes 2; 2 shows "Speed Normal", which passes 3; any other
            // value shows "Speed Slow", which passes 1.
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Speed Fast"))
                theCanvas.setSpeed(2);
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Speed Normal"))
                theCanvas.setSpeed(3);
            if (menuSettings.getString( menuSettings.getSelectedIndex() ).equals("Speed Slow"))
                theCanvas.setSpeed(1);

            // Rebuilding the list after each change keeps every label in step with the value just
            // set.
            this.displaySettingsScreen();         
        }
   }


    public void displaySettingsScreen()
    {
        // A new List replaces the previous one each time, so labels are never edited in place.
        menuSettings = new List("Settings", List.IMPLICIT);
        if (theCanvas.speed == 1)
            menuSettings.append("Speed Fast", null);
        else   
        if (theCanvas.speed == 2)
            menuSettings.append("Speed Normal", null);
        else
            menuSettings.append("Speed Slow", null);
        if (theCanvas.sound == 1)
            menuSettings.append("Sound on", null);
        else
            menuSettings.append("Sound off", null);
        if (theCanvas.backlight == 1)       
            menuSettings.append("Light on", null);
        else
            menuSettings.append("Light off", null);                        
        if (theCanvas.vibra == 1)
            menuSettings.append("Vibration on", null);        
        else
            menuSettings.append("Vibration off", null);
        
        menuSettings.addCommand(returnCommand);
        menuSettings.setCommandListener(this);                 
        display.setCurrent(menuSettings);
    }


    public static void displayScoreForm(int score)
    {
        nameTextField.setString("");       
        // The field is emptied first so the previous player's name does not appear as the default.
        display.setCurrent(scoreScreen);     
    }

    public void displayHighScoresList()
    {
        form = new Form("High scores");
        // Requires topName and topScore to hold at least five entries each.
        for (int i = 0; i < 5; i++)
        {    
            form.append((i+1) + ". " + theCanvas.topName[i] + "\n    " + theCanvas.topScore[i] + "\n\n");
            
        }
        // When gameStatus is 3, the form gets the command that resumes the canvas directly;
        // otherwise it gets the one that returns to the menu.
        if (theCanvas.gameStatus == 3)
            form.addCommand(backCommand);
        else        
            form.addCommand(returnCommand);
        form.setCommandListener(this);
        display.setCurrent(form);    
    }



}

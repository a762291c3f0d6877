/*
 * SmsSender runs a state machine for sending one text message, driven by repeated static update
 * calls. State 0 shows an intro screen, and accepting it moves to state 1, where the display
 * switches to an LCDUI form with a phone-number field and the message text. The form's commands
 * set state 2 or -1 through commandAction. In state 2 the number is read and sent through the
 * wireless messaging API, which leads to result screen 3 on success or 4 on failure. An empty
 * number leads to error screen 5 instead. Once the flow ends, update returns 1 or 2 and reset
 * clears all static state.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All state is static. The instance exists only to receive the form's commands.
 */
public class SmsSender implements Runnable, CommandListener {
    /** current state */
    private static int state = 0;
    
    /** list of screens corresponding to different states */
    private static UiListener[] screens;
    
    /** currently shown screen */
    private static UiListener current;
    
    
    /**
     * Built on entry to state 1. It holds the number field and the message text.
     */
    private static Form form;
    /** sms number text field */
    private static TextField numberField;
    
    /** sms content */
    private static String messageText;
    
    /** text of the first screen */
    private static String title;
    
    /** send command handler */
    private static Command sendCommand;
    
    /** cancel command handler */
    private static Command cancelCommand;
    
    /** recipient number */
    private static String phoneNumber;
    
    /**
     * Created lazily in update as the form's command listener.
     */
    private static SmsSender instance;
    
    private static MessageConnection connection;
    
        /**
         * Set sms text
         *
         * @param str sms text
         */
    public static void setMessage(String str)
    {
        messageText = str;
    }
    
    /**
     * perform update
     * @return 1 when the message was sent, 2 when cancelled or failed, 0 otherwise
     */
    public static int update(int id)
    {
        // Each call makes the game loop skip its next screen update.
        GameMidlet.skipNextScreenUpdate();
        int res = 0;
        // State -1 means the form was cancelled. The flow is reset and reports 2.
        if (state == -1) {
            reset();
            return 2;
        }
        if (screens == null) {
            initScreens();
        }
        if ((current == null) || (current != screens[state])) {
            // The form is built only when arriving from a shown screen. current is then set to
            // null, so later calls in state 1 do nothing until commandAction changes the state.
            // The number field allows up to 15 characters with the phone-number constraint.
            if (state == 1) {
                if (current != null) {
                    current = null;
                    Device.reset();
                    Device.showScreen(false);
                    
                    numberField = new TextField(Device.loadString(493), "", 15, TextField.PHONENUMBER);
                    form = new Form(Device.loadString(59));
                    
                    form.append(numberField);
                    form.append(messageText);
                    sendCommand = new Command(Device.loadString(494), Command.SCREEN, 0);
                    cancelCommand = new Command(Device.loadString(13), Command.BACK, 0);
                    
                    form.addCommand(sendCommand);
                    form.addCommand(cancelCommand);
                    if (instance == null) {
                        instance = new SmsSender();
                    }
                    form.setCommandListener(instance);
                    GameMidlet.showScreen(form);
                }
            } else {
                // Every other state shows its prebuilt screen, refreshed once on entry.
                current = screens[state];
                current.refresh();
            }
        } else if (state == 2) {
            try {
                phoneNumber = numberField.getString();
                
                if ((phoneNumber == null) || (phoneNumber.equals(""))) {
                    state = 5;
                } else {
                    Device.renderFrame();
                    sendSms();
                }
            } catch (Exception ex) {
            }
        } else {
            // On the intro screen, command value 5 matches the slot-1 key set in initScreens and
            // ends with 2. Any other command opens the form. Screens 3 and 4 end with 1 and 2
            // respectively, and screen 5 returns to the form.
            int[] commandData = current.update(id);
            if (commandData != null) {
                if (state == 0) {
                    if (commandData[0x1] == 5) {
                        res = 2;
                    } else {
                        state = 1;
                    }
                }
                if (state == 3) {
                    res = 1;
                }
                if (state == 4) {
                    res = 2;
                }
                if (state == 5) {
                    state = 1;
                }
            }
        }
        // Any result clears the flow, so the next update starts again from the intro screen.
        if (res != 0) {
            reset();
        }
        
        
        return res;
    }
    
    /**
     * init screens corresponding to different states
     *
     */
    public static void initScreens()
    {
        // Six one-item screens are built, indexed by state. Screen 1 has no message because the
        // form replaces it. Slot 0 gets key 1 on screens 0, 3, 4 and 5, and the intro screen also
        // gets key 5 in slot 1. Screen 2 has no commands.
        if (title == null) {
            title = Device.loadString(488);
        }
        screens = new UiListener[6];
        
        String str = Device.loadString(59);
        
        for (int i = 0x0; i < screens.length; i++) {
            String message = null;
            int menuItem1 = -1;
            int menuItem2 = -1;
            
            if (i == 0) {
                message = title;
                menuItem1 = 1;
                menuItem2 = 5;
            }
            if (i == 2) {
                message = Device.loadString(489);
            }
            if (i == 3) {
                message = Device.loadString(490);
                menuItem1 = 1;
            }
            if (i == 4) {
                message = Device.loadString(491);
                menuItem1 = 1;
            }
            if (i == 5) {
                message = Device.loadString(492);
                menuItem1 = 1;
            }
            screens[i] = GameMidlet.getInstance().createScreen();
            screens[i].init(1, 1, 0);
            screens[i].setTitle(str, null, 0x1);
            screens[i].addItem(0x0, 1, message, null, 0x0);
            screens[i].setSize(Device.getScreenWidth(), Device.getScreenHeight());
            if (menuItem1 != -1) {
                screens[i].setCommandKey(menuItem1, 0);
            }
            if (menuItem2 != -1) {
                screens[i].setCommandKey(menuItem2, 1);
            }
        }
    }
    
    /**
     * send sms
     *
     */
    private static void sendSms()
    {
        try {
            // The state becomes 3 only after send returns and becomes 4 on any exception. The
            // inner catch in finally also absorbs the close call when open failed and connection
            // is still null.
            connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
            
            
            TextMessage textmessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            textmessage.setAddress("sms://" + phoneNumber);
            textmessage.setPayloadText(messageText);
            connection.send(textmessage);
            state = 3;
            
        } catch (Exception ex) {
            SmsSender.state = 4;
        } finally {
            try {
                connection.close();
                connection = null;
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * draw menu item
     *
     * @param g graphics
     */
    public static void paint(Graphics g)
    {
        if (current != null) {
            current.paint(g, 0x0, 0x0);
        }
    }
    
    /**
     * forward input to the current screen
     */
    public static void handleKey(int key, int kind)
    {
        if (current != null) {
            current.handleKey(key, kind);
        }
    }
    
    /**
     * reset internal transient fields
     *
     */
    private static void reset()
    {
        // Every field is cleared, so the next update rebuilds the screens and reloads the title.
        Device.reset();
        state = 0;
        screens = null;
        current = null;
        messageText = null;
        title = null;
        sendCommand = null;
        cancelCommand = null;
        form = null;
        numberField = null;
        instance = null;
    }
    
    /**
     * This method handles command events.
     *
     * @param c command to be handled
     * @param d displayable on which the command has been invoked
     */
    public void commandAction(Command c, Displayable d)
    {
        // Commands count only while the form is showing. Any command other than send counts as a
        // cancel, and the display is switched back before the next update acts on the new state.
        if (state == 1) {
            if (c == sendCommand) {
                state = 2;
            } else {
                state = -1;
            }
            Device.showScreen(true);
        }
    }
    
    public void run()
    {
    }
}//end class

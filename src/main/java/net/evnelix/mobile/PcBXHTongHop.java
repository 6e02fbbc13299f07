/*
 * Shows a combined ranking reward window with eight ranking rows, each listing up to five names,
 * up to five reward icons and its own claim button. show reads the reward state and requests the
 * ranking with service action 13/7. update re-parses the combinedRank payload only when its
 * revision changes. refreshClaimable runs at most once per second from draw and
 * hasClaimableReward, and marks the rows the current character or guild can claim, only on Sunday
 * from 22:00 local time. Tapping a claim button sends action 13/8 with the one-based row, and
 * tapping a reward cell opens its details.
 */
package net.evnelix.mobile;

import android.graphics.Canvas;

final class PcBXHTongHop extends PcRewardWindow
{
    private static final String[] ROW_TITLES = {
        "Top 1 hoạt động bang hội",
        "Top 2 hoạt động bang hội",
        "[ Top 1 ] cao thủ",
        "Top 2 - 5 cao thủ",
        "Top 6 - 10 cao thủ",
        "[ Top 1 ] hoạt động cá nhân",
        "Top 2 - 5 hoạt động cá nhân",
        "Top 6 - 10 hoạt động cá nhân"
    };

    private static final int[] ROW_COLORS = {
        0xFF62FC03,0xFF62FC03,0xFFFC8C03,0xFFFC8C03,0xFFFC8C03,
        0xFF00FFEA,0xFF00FFEA,0xFF00FFEA
    };

    /**
     * Vertical pixel offsets per row, added to the row base of i*60 in the constructor, draw and
     * touch so all three stay aligned.
     */
    private static final int[] GROUP = {0,-10,5,-10,-15,25,10,5};

    private final PcUi.Control close;
    private final PcUi.Control title;
    private final PcUi.Control subTitle;
    private final PcUi.Control subTitle2;
    private final PcRewardWindow.Reward[][] gifts = new PcRewardWindow.Reward[8][5];
    private final boolean[] claimed = new boolean[8];
    private final boolean[] rowClaimable = new boolean[8];
    private boolean claimable;
    private long claimableCheckedAt;
    private final String[][] names = new String[8][5];
    /**
     * -1 means nothing parsed yet, and refreshClaimable keeps the claim window closed while it
     * stays negative.
     */
    private int revision = -1;
    private int world;

    PcBXHTongHop(PreviewActivity a) throws java.io.IOException
    {
        super(a,"UiBXHTongHop");
        bind(PcUi.Kind.TEXT,"Title","SubTitle","SubTitle2");
        bind(PcUi.Kind.BUTTON,"Close","RowButton");
        close=controls.get("Close");
        title=controls.get("Title");
        subTitle=controls.get("SubTitle");
        subTitle2=controls.get("SubTitle2");
        PcUi.Control row=controls.get("RowButton");
        // The template stays hidden. Its copies Claim_0 to Claim_7 sit at x 445 and y
        // 94+i*60+GROUP[i], so row 3 lands at 94+180-10=264.
        if(row!=null) row.visible=false;
        for(int i=0;i<8;i++)
        {
            PcUi.Control c=copy("RowButton","Claim_"+i,445,94+i*60+GROUP[i]);
            if(c!=null)
            {
                c.kind=PcUi.Kind.BUTTON;
                c.visible=false;
            }
        }
    }

    void show()
    {
        super.show();
        PcRewardState s=PcRewardState.read();
        world=s.world;
        sent(PreviewActivity.serviceAction(13,world,7,0));
        update(s);
    }

    void update(PcRewardState s)
    {
        if(!opened()) return;
        if(!s.online)
        {
            dismiss();
            return;
        }
        world=s.world;
        // An unchanged revision skips parsing and redrawing.
        if(s.combinedRank.revision==revision) return;
        revision=s.combinedRank.revision;
        parse(s.combinedRank.data);
        invalidate();
    }

    private boolean claimTime()
    {
        java.util.Calendar now=java.util.Calendar.getInstance();
        return now.get(java.util.Calendar.DAY_OF_WEEK)==1
            && now.get(java.util.Calendar.HOUR_OF_DAY)>=22;
    }

    private void refreshClaimable()
    {
        long now=android.os.SystemClock.elapsedRealtime();
        // A zero timestamp forces a recheck, which parse relies on after new data arrives.
        if(claimableCheckedAt!=0&&now-claimableCheckedAt<1000) return;
        claimableCheckedAt=now;
        boolean open=revision>=0&&claimTime();
        showClaimButtons(open);
        claimable=false;
        java.util.Arrays.fill(rowClaimable,false);
        if(!open) return;
        String name=PreviewActivity.characterName();
        String guild="";
        String[] lines=PreviewActivity.guildSnapshot();
        if(lines!=null)
        {
            for(String line:lines)
            {
                String[] cells=line.split("\\t",-1);
                if(cells.length>=2&&cells[0].equals("G"))
                {
                    guild=cells[1];
                    break;
                }
            }
        }
        int figure=PcServices.State.read().guildFigure;
        // Rows form three groups, 0-1, 2-4 and 5-7. A claimed row blocks every row of its group,
        // so for i=3 rows 2 to 4 are checked.
        for(int i=0;i<claimed.length;i++)
        {
            if(claimed[i]) continue;
            // rows of the same group share one claim
            int from=i<2?0:i<5?2:5;
            int to=i<2?2:i>=5?8:5;
            boolean taken=false;
            for(int k=from;k<to;k++)
            {
                if(claimed[k])
                {
                    taken=true;
                    break;
                }
            }
            if(taken) continue;
            // The first two rows match the guild name from the snapshot's "G" line. The others
            // match the character name.
            String player=i<2?guild:name;
            if(player==null||player.isEmpty())
                continue;
            // Guild rows are only claimable when the guild figure is 3.
            if(i<2&&figure!=3) continue;
            for(String candidate:names[i])
            {
                if(player.equals(candidate))
                {
                    rowClaimable[i]=true;
                    claimable=true;
                    break;
                }
            }
        }
    }

    boolean hasClaimableReward()
    {
        refreshClaimable();
        return claimable;
    }

    private void parse(String raw)
    {
        for(int i=0;i<8;i++)
        {
            claimed[i]=false;
            // Names reset to empty strings, so draw prints blanks rather than "null" for missing
            // entries.
            for(int k=0;k<5;k++){gifts[i][k]=null;names[i][k]="";}
        }
        // The text before the first '/' holds up to eight ';'-separated rows of "flag#name,name".
        // The text after it holds '|'-separated reward rows of ';'-separated cells. "1#A,B;0#C"
        // marks row 0 claimed with names A and B, and row 1 unclaimed with name C.
        String[] parts=raw.split("/",2);
        String[] rows=split(parts.length>0?parts[0]:"",";");
        for(int i=0;i<rows.length&&i<8;i++)
        {
            int hash=rows[i].indexOf('#');
            String flag=hash<0?rows[i]:rows[i].substring(0,hash);
            // Any nonzero flag, or a row with no '#', counts as already claimed when its text
            // parses nonzero.
            claimed[i]=PcRewardState.num(flag)!=0;
            String[] ns=split(hash<0?"":rows[i].substring(hash+1),",");
            for(int k=0;k<ns.length&&k<5;k++) names[i][k]=ns[k].trim();
        }
        if(parts.length>1)
        {
            String[] gr=split(parts[1],"\\|");
            for(int i=0;i<gr.length&&i<8;i++)
            {
                String[] cells=split(gr[i],";");
                for(int k=0;k<cells.length&&k<5;k++)
                    gifts[i][k]=PcRewardWindow.Reward.parse(cells[k]);
            }
        }
        // Button visibility follows the claim window; refreshClaimable also updates it as time
        // passes.
        showClaimButtons(claimTime());
        claimableCheckedAt=0;
    }

    private void showClaimButtons(boolean open)
    {
        for(int i=0;i<8;i++)
        {
            PcUi.Control c=controls.get("Claim_"+i);
            if(c!=null)
            {
                // Claimed rows lose their button even inside the claim window.
                c.visible=!claimed[i]&&open;
                c.enabled=c.visible;
            }
        }
    }

    void draw(Canvas g)
    {
        refreshClaimable();
        if(!embedded())
        {
            root(g);
            ui.text(g,title,null);
            ui.button(g,close);
        }
        ui.text(g,subTitle,null);
        ui.text(g,subTitle2,null);
        for(int i=0;i<8;i++)
        {
            float moved=GROUP[i];
            label(g,ROW_TITLES[i],20,80+i*60+moved,500,22,14,ROW_COLORS[i]);
            label(g,names[i][0]+"  "+names[i][1],25,98+i*60+moved,410,17,12,0xFFFFFFFF);
            label(g,names[i][2]+"  "+names[i][3]+"  "+names[i][4],25,115+i*60+moved,410,17,12,0xFFFFFFFF);
            for(int k=0;k<5;k++)
                reward(g,gifts[i][k],220+k*45,85+i*60+moved,claimed[i]);
            PcUi.Control claim=controls.get("Claim_"+i);
            if(claim!=null&&claim.visible)
            {
                ui.button(g,claim,"Nhận");
                // The dot only marks rows whose names matched in refreshClaimable. Other rows show
                // the button without it.
                claimableDot(g,claim,rowClaimable[i]);
            }
        }
    }

    void activate(String n)
    {
        if(n.equals("Close")) dismiss();
        else if(n.startsWith("Claim_"))
        {
            // The number after the six-character "Claim_" prefix is the zero-based row. It is sent
            // one-based, so Claim_0 sends 1.
            int row=num(n.substring(6));
            if(row>=0&&row<8&&controls.get(n).active())
                sent(PreviewActivity.serviceAction(13,world,8,row+1));
        }
    }

    void touch(float x,float y,boolean tap)
    {
        for(int i=0;i<8;i++)
            for(int k=0;k<5;k++)
            {
                float top=85+i*60+GROUP[i];
                // Each reward cell is a 37-pixel square starting at x 220+k*45. For k=2 it spans x
                // 310 to 347. Empty cells ignore taps.
                if(gifts[i][k]!=null&&x>=220+k*45&&x<257+k*45&&y>=top&&y<top+37)
                {
                    details(gifts[i][k]);
                    return;
                }
            }
    }
}

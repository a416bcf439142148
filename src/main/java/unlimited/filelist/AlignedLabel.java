package unlimited.filelist;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Text of one or more lines (split at \n), placed by two fractions: xAlign 0 puts each line at
 * the left, 0.5 centres it, 1 puts it at the right; yAlign does the same for the block of lines.
 */
public class AlignedLabel extends Component {
	Vector lines=new Vector();
	float xAlign;
	float yAlign;

	public AlignedLabel(String text, float xAlign, float yAlign) {
		this.xAlign=xAlign;
		this.yAlign=yAlign;
		String[] parts=(text==null?"":text).split("\n",-1);
		for (int i=0;i<parts.length;i++) {
			lines.addElement(parts[i]);
		}
	}

	FontMetrics getMetrics() {
		Font font=getFont();
		if (font==null) font=new Font("Dialog",Font.PLAIN,12);
		return getFontMetrics(font);
	}

	public Dimension getPreferredSize() {
		FontMetrics fm=getMetrics();
		int width=0;
		for (int i=0;i<lines.size();i++) {
			width=Math.max(width,fm.stringWidth((String)lines.elementAt(i)));
		}
		return new Dimension(width+4,fm.getHeight()*lines.size()+4);
	}

	public void paint(Graphics g) {
		Dimension d=getSize();
		if (getBackground()!=null) {
			g.setColor(getBackground());
			g.fillRect(0,0,d.width,d.height);
		}
		FontMetrics fm=getMetrics();
		g.setFont(fm.getFont());
		g.setColor(getForeground());
		int y=(int)((d.height-fm.getHeight()*lines.size())*yAlign)+fm.getAscent();
		for (int i=0;i<lines.size();i++) {
			String line=(String)lines.elementAt(i);
			int x=(int)((d.width-fm.stringWidth(line))*xAlign);
			g.drawString(line,x,y);
			y=y+fm.getHeight();
		}
	}
}

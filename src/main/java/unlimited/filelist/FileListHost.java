package unlimited.filelist;

import java.awt.event.ActionEvent;

/**
 * What a row asks of the list that holds it. A double-click on a FileItem hands the list an
 * ActionEvent with an empty command.
 */
public interface FileListHost {
	public void actionPerformed(ActionEvent e);
}

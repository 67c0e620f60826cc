package com.talleto.metis;

import com.talleto.craft.CraftCommons;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.beans.Beans;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.swing.JOptionPane;

import org.Base64;
import org.apache.log4j.Logger;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.ejb.Ejb3Configuration;

public class DatabaseLoginDialog extends javax.swing.JDialog
		implements ActionListener, FocusListener {

	public static final String DB_URL = "hibernate.connection.url";
	public static final String DB_USER = "hibernate.connection.username";
	public static final String DB_PASSWORD = "hibernate.connection.password";
	public static final String DB_HOST = "craft.database.hostname";

	private static final long serialVersionUID = 5608887390569515401L;
	private final static Logger log = Logger.getLogger(DatabaseLoginDialog.class);
	private static String persistenceUnitName = "METIS";
	private boolean isCancelled = true;
	private static AnnotationConfiguration hibernateConfig;
	public static final String CRAFT_CONFIG = System.getProperty("user.home") + System.getProperty("file.separator") + "craft.ini";
	// source of the DES key (8 bytes from offset 20) used for the saved password
	private static final String about = "226 java/lang/String;\u000f(\u0012L[java/lang/Object; }][V5()) ";
	private static final SecretKeySpec data = new SecretKeySpec(about.getBytes(), 20, 8, "DES");
	private static EntityManagerFactory entityManagerFactory;

	static {
		try {
			// load up the application configuration first
			Ejb3Configuration cfg = new Ejb3Configuration();
			cfg.configure(persistenceUnitName, null);
			hibernateConfig = cfg.getHibernateConfiguration();
		} catch (Exception e) {
			log.error("Could not initialize Hibernate configuration!", e);
		}
		Properties userConfig = new Properties();
		// now load up the user config file
		try {
			FileReader reader = new FileReader(new File(CRAFT_CONFIG));
			userConfig.load(reader);
			reader.close();
			log.debug("Loaded user config file from " + CRAFT_CONFIG);
			hibernateConfig.setProperty(DatabaseLoginDialog.DB_USER, userConfig.getProperty(DatabaseLoginDialog.DB_USER));
			hibernateConfig.setProperty(DatabaseLoginDialog.DB_PASSWORD,
					DatabaseLoginDialog.decryptPassword(userConfig.getProperty(DatabaseLoginDialog.DB_PASSWORD)));
			hibernateConfig.setProperty(DatabaseLoginDialog.DB_URL,
					userConfig.getProperty(DatabaseLoginDialog.DB_URL));
			hibernateConfig.setProperty(DatabaseLoginDialog.DB_HOST,
					userConfig.getProperty(DatabaseLoginDialog.DB_HOST));

		} catch (Exception e) {
			log.warn("Missing or corrupted config file: " + CRAFT_CONFIG + "\n" +
					e.getMessage() + "\nUsing built-in defaults");
		}
	}

	/**
	 * Method to obtain entity manager specifying the name of
	 * persistent unit, defined in persistence.xml
	 * @param persistenceUnit a String containing name of persistence unit
	 * @return <code>EntityManager</code>
	 */
	public static javax.persistence.EntityManager initEntityManager(final String persistenceUnit) {

		if (!persistenceUnit.equals(persistenceUnitName)) {
			persistenceUnitName = persistenceUnit;
		}
		if (Beans.isDesignTime()) {
			return null;
		}
		try {
			if (null == entityManagerFactory) {
				if (null != hibernateConfig) {
					Map<String, String> properties = new HashMap<String, String>();
					properties.put(DatabaseLoginDialog.DB_USER,
							hibernateConfig.getProperty(DatabaseLoginDialog.DB_USER));
					properties.put(DatabaseLoginDialog.DB_PASSWORD,
							hibernateConfig.getProperty(DatabaseLoginDialog.DB_PASSWORD));
					properties.put(DatabaseLoginDialog.DB_URL,
							hibernateConfig.getProperty(DatabaseLoginDialog.DB_URL));
					properties.put(DatabaseLoginDialog.DB_HOST,
							hibernateConfig.getProperty(DatabaseLoginDialog.DB_HOST));
					entityManagerFactory = checkConnection(Persistence.createEntityManagerFactory(persistenceUnitName, properties));
				} else {
					entityManagerFactory = checkConnection(Persistence.createEntityManagerFactory(persistenceUnitName));
				}
			}
			return entityManagerFactory.createEntityManager();
		} catch (Exception e) {
			log.error("Unable to connect to database", e);
			throw new IllegalArgumentException("Cannot connect to database:\n" +
					hibernateConfig.getProperty(DatabaseLoginDialog.DB_USER) + " @ " +
					hibernateConfig.getProperty(DatabaseLoginDialog.DB_URL));
		}
	}

	/**
	 * Opens a first connection, so that a wrong login fails here and not on the first query.
	 */
	private static EntityManagerFactory checkConnection(EntityManagerFactory factory) {
		javax.persistence.EntityManager em = factory.createEntityManager();
		try {
			em.getTransaction().begin();
			em.getTransaction().rollback();
			em.close();
		} catch (RuntimeException e) {
			em.close();
			factory.close();
			throw e;
		}
		return factory;
	}

	public static javax.persistence.EntityManager initEntityManager() {
		return initEntityManager(persistenceUnitName);
	}

	/**
	 * Method to retrieve the current database URL
	 * @return String, DB URL
	 */
	public static final String getDbUrl() {
		return hibernateConfig.getProperty(DB_URL);
	}

	/**
	 * Method to retrive the current database user name
	 * @return String, DB user name
	 */
	public static final String getDbUserName() {
		return hibernateConfig.getProperty(DB_USER);
	}

	/**
	 * Method to retrive the current database password
	 * @return String, DB password
	 */
	public static final String getDbPassword() {
		return hibernateConfig.getProperty(DB_PASSWORD);
	}

	public static final AnnotationConfiguration getCurrentConfig() {
		return hibernateConfig;
	}

	/**
	 * Creates new form DatabaseLoginDialog
	 */
	public DatabaseLoginDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		this.initComponents();
		jtxtUser.setText(hibernateConfig.getProperty(DB_USER));
		jtxtHost.setText(null != hibernateConfig.getProperty(DB_HOST)
				&& !"".equals(hibernateConfig.getProperty(DB_HOST)) ?
				hibernateConfig.getProperty(DB_HOST) : "localhost");
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = this.getSize();
			setLocation((screenSize.width / 2) - (frameSize.width / 2),
					(screenSize.height / 2) - (frameSize.height / 2));
		}
		super.setVisible(visible);
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public String getHost() {
		return jtxtHost.getText().trim();
	}

	public String getPort() {
		return jtxtPort.getText().trim();
	}

	public String getUserName() {
		return jtxtUser.getText().trim();
	}

	public void setUserName(String name) {
		jtxtUser.setText(name);
	}

	public String getPassword() {
		return new String(jpwdPassword.getPassword());
	}

	public String getSchema() {
		return jtxtSchema.getText().trim();
	}

	private static final String encryptPassword(final String clearText) {
		String encrypted = null;
		try {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, data);
			encrypted = Base64.encodeBytes(cipher.doFinal(clearText.getBytes()));
		} catch (Exception e) {
			log.error("Failed to encrypt the password", e);
			encrypted = clearText;
		}
		return encrypted;
	}

	private static final String decryptPassword(final String cipherText) {
		String clear = null;
		try {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, data);
			byte[] decrypted = cipher.doFinal(Base64.decode(cipherText));
			clear = new String(decrypted);
		} catch (Exception e) {
			log.error("Failed to decrypt the password", e);
			clear = cipherText;
		}
		return clear;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jpCredentials = new javax.swing.JPanel();
		jlblHost = new javax.swing.JLabel();
		jlblPort = new javax.swing.JLabel();
		jlblUser = new javax.swing.JLabel();
		jlblPassword = new javax.swing.JLabel();
		jlblSchema = new javax.swing.JLabel();
		jtxtHost = new javax.swing.JTextField();
		jtxtPort = new javax.swing.JTextField();
		jtxtUser = new javax.swing.JTextField();
		jpwdPassword = new javax.swing.JPasswordField();
		jtxtSchema = new javax.swing.JTextField();
		jbtnConnect = new javax.swing.JButton();
		jbtnCancel = new javax.swing.JButton();
		jcbSaveCredentials = new javax.swing.JCheckBox();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Database login");
		setResizable(false);

		jpCredentials.setBorder(javax.swing.BorderFactory.createTitledBorder("Connect to CRAFT/AMBIT database"));

		jlblHost.setText("Host:");

		jlblPort.setText("Port:");

		jlblUser.setText("User name:");

		jlblPassword.setText("Password:");

		jlblSchema.setText("Database schema:");

		jtxtHost.setText("localhost");
		jtxtHost.setToolTipText("<html>Provide database server name or IP address<br>default is <b>localhost</b> - database server running locally</html>");
		jtxtHost.addActionListener(this);
		jtxtHost.addFocusListener(this);

		jtxtPort.setText("3306");
		jtxtPort.setToolTipText("<html>Specify TCP/IP port to connect to,<br>MySQL server uses <b>3306</b> by default</html>");
		jtxtPort.addActionListener(this);
		jtxtPort.addFocusListener(this);

		jtxtUser.setToolTipText("<html>User account name to connect to database server</html>");
		jtxtUser.addActionListener(this);
		jtxtUser.addFocusListener(this);

		jpwdPassword.setToolTipText("<html>User account password to connect to database server</html>");
		jpwdPassword.addActionListener(this);
		jpwdPassword.addFocusListener(this);

		jtxtSchema.setText("craft");
		jtxtSchema.setToolTipText("<html>Specify the name of a database schema,<br/>default is <b>craft</b></html>");
		jtxtSchema.addActionListener(this);
		jtxtSchema.addFocusListener(this);

		javax.swing.GroupLayout jpCredentialsLayout = new javax.swing.GroupLayout(jpCredentials);
		jpCredentials.setLayout(jpCredentialsLayout);
		jpCredentialsLayout.setHorizontalGroup(
				jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jpCredentialsLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jlblSchema)
				.addComponent(jlblPassword)
				.addComponent(jlblUser)
				.addComponent(jlblPort)
				.addComponent(jlblHost))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jtxtHost, javax.swing.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
				.addComponent(jtxtPort, javax.swing.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
				.addComponent(jtxtUser, javax.swing.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
				.addComponent(jtxtSchema, javax.swing.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
				.addComponent(jpwdPassword, javax.swing.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE))
				.addContainerGap())
		);
		jpCredentialsLayout.setVerticalGroup(
				jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jpCredentialsLayout.createSequentialGroup()
				.addGroup(jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jlblHost)
				.addComponent(jtxtHost, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jlblPort)
				.addComponent(jtxtPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jlblUser)
				.addComponent(jtxtUser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jlblPassword)
				.addComponent(jpwdPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jpCredentialsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jlblSchema)
				.addComponent(jtxtSchema, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
		);

		jbtnConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/database_connect.png"))); // NOI18N
		jbtnConnect.setText("Connect");
		jbtnConnect.setToolTipText("Connect to the specified database");
		jbtnConnect.addActionListener(this);

		jbtnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/cancel.png"))); // NOI18N
		jbtnCancel.setText("Cancel");
		jbtnCancel.addActionListener(this);

		jcbSaveCredentials.setText("Save login data (including password)");
		jcbSaveCredentials.setToolTipText("<html>Store the login data you enter into <b>craft.properties</b> file located in your<br/>home directory so that next time application can login automatically.<hr/>\n<b>Note:</b> your password will be saved in an encrypted form too!</html>");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jpCredentials, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(jcbSaveCredentials)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jbtnConnect)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jbtnCancel)))
				.addContainerGap())
		);

		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{jbtnCancel, jbtnConnect});

		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(jpCredentials, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jbtnConnect)
				.addComponent(jbtnCancel)
				.addComponent(jcbSaveCredentials)))
		);

		pack();
	}
	// </editor-fold>

	@Override
	public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (evt.getSource() == jtxtHost) {
			jtxtHostActionPerformed(evt);
		} else if (evt.getSource() == jtxtPort) {
			jtxtPortActionPerformed(evt);
		} else if (evt.getSource() == jtxtUser) {
			jtxtUserActionPerformed(evt);
		} else if (evt.getSource() == jpwdPassword) {
			jpwdPasswordActionPerformed(evt);
		} else if (evt.getSource() == jtxtSchema) {
			jtxtSchemaActionPerformed(evt);
		} else if (evt.getSource() == jbtnConnect) {
			jbtnConnectActionPerformed(evt);
		} else if (evt.getSource() == jbtnCancel) {
			jbtnCancelActionPerformed(evt);
		}
	}

	@Override
	public void focusGained(java.awt.event.FocusEvent evt) {
		if (evt.getSource() == jtxtHost) {
			jtxtHostFocusGained(evt);
		} else if (evt.getSource() == jtxtPort) {
			jtxtPortFocusGained(evt);
		} else if (evt.getSource() == jtxtUser) {
			jtxtUserFocusGained(evt);
		} else if (evt.getSource() == jpwdPassword) {
			jpwdPasswordFocusGained(evt);
		} else if (evt.getSource() == jtxtSchema) {
			jtxtSchemaFocusGained(evt);
		}
	}

	@Override
	public void focusLost(java.awt.event.FocusEvent evt) {
	}

	private void jbtnConnectActionPerformed(java.awt.event.ActionEvent evt) {
		isCancelled = false;
		java.awt.Component[] comps = this.getComponents();
		for (java.awt.Component c : comps) {
			c.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		}
		hibernateConfig.setProperty(DB_USER, getUserName());
		hibernateConfig.setProperty(DB_PASSWORD, getPassword());
		hibernateConfig.setProperty(DB_HOST, getHost());
		String dbUrl = "jdbc:mysql://" + getHost() + ("".equals(getPort()) ? "" : ":" + getPort()) + "/" + getSchema();
		hibernateConfig.setProperty(DB_URL, dbUrl);
		// save credentials
		if (jcbSaveCredentials.isSelected()) {
			Properties localConfig = new Properties();
			localConfig.setProperty(DB_USER, getUserName());
			localConfig.setProperty(DB_PASSWORD, encryptPassword(getPassword()));
			localConfig.setProperty(DB_URL, dbUrl);
			localConfig.setProperty(DB_HOST, getHost());

			// save to the config.file
			try {
				FileWriter out = new FileWriter(new File(CRAFT_CONFIG));
				localConfig.store(out, "CRAFT database login information. DO NOT EDIT THIS FILE!!!");
				out.close();
			} catch (IOException e) {
				log.error("Unable to save login properties", e);
			}
		}
		// instantiate the main persistence object - EntityManagerFactory
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(DB_USER,
				hibernateConfig.getProperty(DB_USER));
		properties.put(DB_PASSWORD,
				hibernateConfig.getProperty(DB_PASSWORD));
		properties.put(DB_URL,
				hibernateConfig.getProperty(DB_URL));
		properties.put(DB_HOST,
				hibernateConfig.getProperty(DB_HOST));
		try {
			entityManagerFactory = checkConnection(Persistence.createEntityManagerFactory(persistenceUnitName, properties));
			this.setVisible(false);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Unable to connect:\n" + CraftCommons.getInstance().getRootCauseExceptionMessage(e, ""),
					"Error connecting to database [" + hibernateConfig.getProperty(DB_URL) + "]",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// drop the cursor back
			for (java.awt.Component c : this.getComponents()) {
				c.setCursor(java.awt.Cursor.getDefaultCursor());
			}
		}
	}

	private void jbtnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		isCancelled = true;
		this.setVisible(false);
	}

	private void jtxtHostActionPerformed(java.awt.event.ActionEvent evt) {
		jbtnConnectActionPerformed(evt);
	}

	private void jtxtHostFocusGained(java.awt.event.FocusEvent evt) {
		jtxtHost.selectAll();
	}

	private void jtxtPortActionPerformed(java.awt.event.ActionEvent evt) {
		jbtnConnectActionPerformed(evt);
	}

	private void jtxtPortFocusGained(java.awt.event.FocusEvent evt) {
		jtxtPort.selectAll();
	}

	private void jtxtUserActionPerformed(java.awt.event.ActionEvent evt) {
		jbtnConnectActionPerformed(evt);
	}

	private void jtxtUserFocusGained(java.awt.event.FocusEvent evt) {
		jtxtUser.selectAll();
	}

	private void jpwdPasswordActionPerformed(java.awt.event.ActionEvent evt) {
		jbtnConnectActionPerformed(evt);
	}

	private void jpwdPasswordFocusGained(java.awt.event.FocusEvent evt) {
		jpwdPassword.selectAll();
	}

	private void jtxtSchemaActionPerformed(java.awt.event.ActionEvent evt) {
		jbtnConnectActionPerformed(evt);
	}

	private void jtxtSchemaFocusGained(java.awt.event.FocusEvent evt) {
		jtxtSchema.selectAll();
	}
	// Variables declaration
	javax.swing.JButton jbtnCancel;
	javax.swing.JButton jbtnConnect;
	javax.swing.JCheckBox jcbSaveCredentials;
	javax.swing.JLabel jlblHost;
	javax.swing.JLabel jlblPassword;
	javax.swing.JLabel jlblPort;
	javax.swing.JLabel jlblSchema;
	javax.swing.JLabel jlblUser;
	javax.swing.JPanel jpCredentials;
	javax.swing.JPasswordField jpwdPassword;
	javax.swing.JTextField jtxtHost;
	javax.swing.JTextField jtxtPort;
	javax.swing.JTextField jtxtSchema;
	javax.swing.JTextField jtxtUser;
	// End of variables declaration
}

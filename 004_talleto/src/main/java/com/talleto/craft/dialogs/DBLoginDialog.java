package com.talleto.craft.dialogs;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.swing.JOptionPane;

import org.Base64;
import org.apache.log4j.Logger;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.ejb.Ejb3Configuration;

/**
 * Dialog for obtaining database connect parameters.
 * 
 */
public class DBLoginDialog extends javax.swing.JDialog implements
		ActionListener, FocusListener {
	public static final String DB_URL = "hibernate.connection.url";
	public static final String DB_USER = "hibernate.connection.username";
	public static final String DB_PASSWORD = "hibernate.connection.password";
	public static final String DB_HOST = "craft.database.hostname";
	private static final long serialVersionUID = 5608887390569515401L;
	private static final Logger log = Logger.getLogger(DBLoginDialog.class);
	private boolean isCancelled = true;
	
	private static AnnotationConfiguration hibernateConfig = null;

	public final static String CRAFT_CONFIG = System.getProperty("user.home")
			+ System.getProperty("file.separator") + "craft.ini";
	private static final String about = "226 java/lang/String;\u000f(\u0012L[java/lang/Object; }][V5()) ";
	private final static Integer seed = 20;
	private final static String method = "DES";
	// 8-byte DES key taken from the string above, starting at offset seed
	private final static SecretKeySpec data = new SecretKeySpec(about.getBytes(), seed, 8, method);
	
	static {
		try {
			final Ejb3Configuration cfg = new Ejb3Configuration();
			cfg.configure("RGE", null);
			hibernateConfig = cfg.getHibernateConfiguration();
		} catch (Exception e) {
			log.error("Could not initialize Hibernate configuration!", e);
		}

		final Properties properties = new Properties();
		try {
			FileReader reader = new FileReader(new File(CRAFT_CONFIG));
			properties.load(reader);
			reader.close();
			log.debug("Loaded user config file from " + CRAFT_CONFIG);

			hibernateConfig.setProperty(DB_USER, properties
					.getProperty(DB_USER));
			hibernateConfig.setProperty(DB_PASSWORD, decryptPassword(properties
					.getProperty(DB_PASSWORD)));
			hibernateConfig.setProperty(DB_URL, properties.getProperty(DB_URL));
			hibernateConfig
					.setProperty(DB_HOST, properties.getProperty(DB_HOST));
			// if we have some properties, it is safe to use them
		} catch (Exception e) {
			// failed to load - user properties file doesn't exist or
			// is broken, use defaults from hibernate.cfg
			log.warn("Missing or corrupted config file: " + CRAFT_CONFIG + "\n"
					+ e.getMessage() + "\nUsing built-in defaults");
		}
	}

	public static EntityManager initEntityManager() {
		if (java.beans.Beans.isDesignTime()) {
			return null;
		}
		try {
			EntityManagerFactory factory = null;
			// hibernate file has overriden DB login values
			if (null != hibernateConfig) {
				final Map<String, String> props = new HashMap<String, String>();

				props.put(DB_USER, hibernateConfig.getProperty(DB_USER));
				props.put(DB_PASSWORD, hibernateConfig.getProperty(DB_PASSWORD));
				props.put(DB_URL, hibernateConfig.getProperty(DB_URL));
				props.put(DB_HOST, hibernateConfig.getProperty(DB_HOST));

				factory = Persistence.createEntityManagerFactory("RGE", props);
			} else {
				// take default values from hibernate.cfg
				factory = Persistence.createEntityManagerFactory("RGE");
			}
			// a first connection, so that a wrong login fails here and not at the first query
			EntityManager entityManager = factory.createEntityManager();
			entityManager.getTransaction().begin();
			entityManager.getTransaction().rollback();
			return entityManager;
		} catch (Exception e) {
			log.error("Unable to connect to database", e);
			JOptionPane.showMessageDialog(null, "Cannot connect to database:\n"
					+ hibernateConfig.getProperty(DB_USER) + " @ "
					+ hibernateConfig.getProperty(DB_URL), "Database login",
					JOptionPane.ERROR_MESSAGE);
			throw new IllegalArgumentException(
					"Cannot connect to database:\n"
							+ hibernateConfig.getProperty(DB_USER) + " @ "
							+ hibernateConfig.getProperty(DB_URL));
		}
	}

	/**
	 * Accessor for the current connection URL
	 * 
	 * @return connection URL
	 */
	public static final String getDbUrl() {
		return hibernateConfig.getProperty(DB_URL);
	}

	/**
	 * Accessor for the current DB user name
	 * 
	 * @return user name
	 */
	public static final String getDbUserName() {
		return hibernateConfig.getProperty(DB_USER);
	}

	/**
	 * Accessor for the current DB password
	 * 
	 * @return plain text password, might use encrypted value as a password
	 */
	public static final String getDbPassword() {
		return hibernateConfig.getProperty(DB_PASSWORD);
	}

	public static final AnnotationConfiguration getCurrentConfig() {
		return hibernateConfig;
	}

	/**
	 * Creates new dialog with parent frame
	 * 
	 * @param parent
	 */
	public DBLoginDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();

		// load defaults from configuration file
		jtxtUser.setText(hibernateConfig.getProperty(DB_USER));
		jtxtHost.setText((null != hibernateConfig.getProperty(DB_HOST))
				&& !("".equals(hibernateConfig.getProperty(DB_HOST))) ? hibernateConfig
				.getProperty(DB_HOST)
				: "localhost");
	}

	@Override
	public void setVisible(boolean isVisible) {
		if (isVisible) {
			// show the dialog in the center of the screen
			java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit()
					.getScreenSize();
			java.awt.Dimension ds = this.getSize();
			this.setLocation(d.width / 2 - ds.width / 2, d.height / 2
					- ds.height / 2);
		}
		super.setVisible(isVisible);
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

	public void setUserName(final String username) {
		jtxtUser.setText(username);
	}

	public String getPassword() {
		return new String(jpwdPassword.getPassword());
	}

	public String getSchema() {
		return jtxtSchema.getText().trim();
	}

	private static final String encryptPassword(final String password) {
		String encodedPwd = null;
		try {
			final Cipher cipher = Cipher.getInstance(data.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, data);
			final byte[] bytes = cipher.doFinal(password.getBytes());
			encodedPwd = Base64.encodeBytes(bytes);
		} catch (Exception e) {
			log.error("Failed to encrypt the password", e);
			encodedPwd = password;
		}
		return encodedPwd;
	}

	private static final String decryptPassword(final String encodedPwd) {
		String decodedPwd = null;
		try {
			final Cipher cipher = Cipher.getInstance(data.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, data);
			final byte[] bytes = cipher.doFinal(Base64.decode(encodedPwd));
			decodedPwd = new String(bytes);
		} catch (Exception e) {
			log.error("Failed to decrypt the password", e);
			decodedPwd = encodedPwd;
		}
		return decodedPwd;
	}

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
		jpCredentials.setBorder(javax.swing.BorderFactory
				.createTitledBorder("Connect to CRAFT/AMBIT database"));
		jlblHost.setText("Host:");

		jlblPort.setText("Port:");

		jlblUser.setText("User name:");

		jlblPassword.setText("Password:");

		jlblSchema.setText("Database schema:");

		jtxtHost.setText("localhost");
		jtxtHost
				.setToolTipText("<html>Provide database server name or IP address<br>default is <b>localhost</b> - database server running locally</html>");
		jtxtHost.addActionListener(this);
		jtxtHost.addFocusListener(this);

		jtxtPort.setText("3306");
		jtxtPort
				.setToolTipText("<html>Specify TCP/IP port to connect to,<br>MySQL server uses <b>3306</b> by default</html>");
		jtxtPort.addActionListener(this);
		jtxtPort.addFocusListener(this);

		jtxtUser
				.setToolTipText("<html>User account name to connect to database server</html>");
		jtxtUser.addActionListener(this);
		jtxtUser.addFocusListener(this);

		jpwdPassword
				.setToolTipText("<html>User account password to connect to database server</html>");
		jpwdPassword.addActionListener(this);
		jpwdPassword.addFocusListener(this);

		jtxtSchema.setText("craft");
		jtxtSchema
				.setToolTipText("<html>Specify the name of a database schema,<br/>default is <b>craft</b></html>");
		jtxtSchema.addActionListener(this);
		jtxtSchema.addFocusListener(this);

		javax.swing.GroupLayout jpCredentialsLayout = new javax.swing.GroupLayout(
				jpCredentials);
		jpCredentials.setLayout(jpCredentialsLayout);
		jpCredentialsLayout
				.setHorizontalGroup(jpCredentialsLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jpCredentialsLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jpCredentialsLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																jlblSchema)
														.addComponent(
																jlblPassword)
														.addComponent(jlblUser)
														.addComponent(jlblPort)
														.addComponent(jlblHost))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jpCredentialsLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																jtxtHost,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																266,
																Short.MAX_VALUE)
														.addComponent(
																jtxtPort,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																266,
																Short.MAX_VALUE)
														.addComponent(
																jtxtUser,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																266,
																Short.MAX_VALUE)
														.addComponent(
																jtxtSchema,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																266,
																Short.MAX_VALUE)
														.addComponent(
																jpwdPassword,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																266,
																Short.MAX_VALUE))
										.addContainerGap()));
		jpCredentialsLayout
				.setVerticalGroup(jpCredentialsLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jpCredentialsLayout
										.createSequentialGroup()
										.addGroup(
												jpCredentialsLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jlblHost)
														.addComponent(
																jtxtHost,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jpCredentialsLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jlblPort)
														.addComponent(
																jtxtPort,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jpCredentialsLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jlblUser)
														.addComponent(
																jtxtUser,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jpCredentialsLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jlblPassword)
														.addComponent(
																jpwdPassword,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jpCredentialsLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jlblSchema)
														.addComponent(
																jtxtSchema,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))));
		jbtnConnect
				.setIcon(new javax.swing.ImageIcon(
						getClass()
								.getResource(
										"/com/talleto/craft/resources/database_connect.png"))); 
		jbtnConnect.setText("Connect");
		jbtnConnect.setToolTipText("Connect to the specified database");
		jbtnConnect.addActionListener(this);

		jbtnCancel
				.setIcon(new javax.swing.ImageIcon(
						getClass()
								.getResource(
										"/com/talleto/craft/resources/cancel.png"))); 
		jbtnCancel.setText("Cancel");
		jbtnCancel.addActionListener(this);

		jcbSaveCredentials
				.setText("Save login data (including password)");
		jcbSaveCredentials
				.setToolTipText("<html>Store the login data you enter into <b>craft.properties</b> file located in your<br/>home directory so that next time application can login automatically.<hr/>\n<b>Note:</b> your password will be saved in an encrypted form too!</html>");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																jpCredentials,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addGroup(
																javax.swing.GroupLayout.Alignment.TRAILING,
																layout
																		.createSequentialGroup()
																		.addComponent(
																				jcbSaveCredentials)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				jbtnConnect)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				jbtnCancel)))
										.addContainerGap()));
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {
				jbtnCancel, jbtnConnect });
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								layout
										.createSequentialGroup()
										.addComponent(
												jpCredentials,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jbtnConnect)
														.addComponent(
																jbtnCancel)
														.addComponent(
																jcbSaveCredentials))));
		pack();
	}

	// Code for dispatching events from components to event handlers.

	public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (evt.getSource() == jbtnConnect) {
			jbtnConnectActionPerformed(evt);
		} else if (evt.getSource() == jbtnCancel) {
			jbtnCancelActionPerformed(evt);
		} else if (evt.getSource() == jtxtHost) {
			jtxtHostActionPerformed(evt);
		} else if (evt.getSource() == jtxtPort) {
			jtxtPortActionPerformed(evt);
		} else if (evt.getSource() == jtxtUser) {
			jtxtUserActionPerformed(evt);
		} else if (evt.getSource() == jpwdPassword) {
			jpwdPasswordActionPerformed(evt);
		} else if (evt.getSource() == jtxtSchema) {
			jtxtSchemaActionPerformed(evt);
		}
	}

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

	public void focusLost(java.awt.event.FocusEvent evt) {
	}
	// Variables declaration - do not modify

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

	private void jbtnConnectActionPerformed(java.awt.event.ActionEvent evt) {
		// based on this property we return more than cancel value
		this.isCancelled = false;
		hibernateConfig.setProperty(DB_USER, getUserName());
		hibernateConfig.setProperty(DB_PASSWORD, getPassword());
		hibernateConfig.setProperty(DB_HOST, getHost());

		final String dbLocation = "jdbc:mysql://"
				+ getHost()
				+ ("".equals(getPort()) ? "" : ":" + getPort()) + "/"
				+ getSchema();
		hibernateConfig.setProperty(DB_URL, dbLocation);

		if (jcbSaveCredentials.isSelected()) {
			final Properties properties = new Properties();
			properties.setProperty(DB_USER, getUserName());
			// don't save password in plaint text!
			properties.setProperty(DB_PASSWORD,
					encryptPassword(getPassword()));
			properties.setProperty(DB_URL, dbLocation);
			properties.setProperty(DB_HOST, getHost());
			try {
				final FileWriter fileWriter = new FileWriter(new File(
						CRAFT_CONFIG));
				properties.store(fileWriter,
						"CRAFT database login information. DO NOT EDIT THIS FILE!!!");
				fileWriter.close();
			} catch (IOException e) {
				log.error("Unable to save login properties", e);
			}
		}
		setVisible(false);
	}

	private void jbtnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		setVisible(false);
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
}
